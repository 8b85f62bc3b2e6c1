/*
 * Base for bridge handlers: it stores the web view, parameters and callback passed to handle, so
 * subclasses can read them through getters.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public abstract class AbstractBridgeHandler implements BridgeRequestHandler {

    private JSBridgingWebView webView;
    private JSONObject params;
    private BridgeCallback callback;

    public JSBridgingWebView getWebView() {
        return webView;
    }

    public RalnevanContext getRalnevanContext() {
        return webView.getRalnevanContext();
    }

    public JSONObject getParams() {
        return params;
    }

    public BridgeCallback getCallback() {
        return callback;
    }

    /**
     * Subclasses must call super.handle before using the getters. Until then the getters return
     * null, and getRalnevanContext throws NullPointerException.
     */
    @Override
    public void handle(JSBridgingWebView webView, JSONObject params, BridgeCallback callback) {
        this.webView = webView;
        this.params = params;
        this.callback = callback;
    }

}
