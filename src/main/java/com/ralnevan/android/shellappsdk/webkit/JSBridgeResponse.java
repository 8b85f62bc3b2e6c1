/*
 * Answers the page by calling its global ralnevanBridgeOnResult with the call's callback id and
 * the result object.
 */
package com.ralnevan.android.shellappsdk.webkit;

import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.bridge_handler.BridgeCallback;

import org.json.JSONObject;

/**
 * Sends the answer of a bridge call back to the page that made it.
 */
public class JSBridgeResponse implements BridgeCallback {

    private WebView webView;
    private String callbackId;

    JSBridgeResponse(WebView webView, String callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    @Override
    public void onResult(JSONObject result) {
        // A call without a callback id gets no answer.
        if (callbackId == null || callbackId.isEmpty()) {
            return;
        }
        // quote turns the id into a JavaScript string literal.
        webView.evaluateJavascript("ralnevanBridgeOnResult(" + JSONObject.quote(callbackId) + ", "
                + result + ");", null);
    }
}
