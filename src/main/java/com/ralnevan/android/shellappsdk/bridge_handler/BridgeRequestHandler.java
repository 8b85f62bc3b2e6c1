/*
 * Handles one JavaScript bridge request from the web view, given its JSON parameters, and answers
 * through the callback.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public interface BridgeRequestHandler {
    void handle(final JSBridgingWebView webView, JSONObject params, final BridgeCallback callback);
}
