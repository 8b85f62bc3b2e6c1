package com.ralnevan.android.shellappsdk.webkit;

import android.content.Context;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.bridge_handler.BridgeRequestHandler;

/**
 * WebView whose page calls native commands and publishes events through a {@link JSBridge}.
 */
public class JSBridgingWebView extends WebView {

    private RalnevanContext ralnevanContext;
    private JSBridge bridge;

    public JSBridgingWebView(Context context) {
        super(context);
        bridge = new JSBridge(this);
        addJavascriptInterface(bridge, JSBridge.INTERFACE_NAME);
    }

    public RalnevanContext getRalnevanContext() {
        return ralnevanContext;
    }

    public void setRalnevanContext(RalnevanContext ralnevanContext) {
        this.ralnevanContext = ralnevanContext;
    }

    /**
     * Registers the handler class of a command; each call of the command runs a new instance of it.
     */
    public void registerHandler(String command, Class<? extends BridgeRequestHandler> handlerClass) {
        bridge.registerHandler(command, handlerClass);
    }

    public JSBridge getJSBridge() {
        return bridge;
    }
}
