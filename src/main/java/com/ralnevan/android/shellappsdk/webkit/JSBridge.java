package com.ralnevan.android.shellappsdk.webkit;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.ralnevan.android.shellappsdk.bridge_handler.BridgeRequestHandler;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object the page sees as {@code window.RalnevanJSBridge}.
 * <p>
 * The page calls {@code RalnevanJSBridge.call(name, JSON.stringify(params), callbackId)}.
 * A name registered by {@link JSBridgingWebView#registerHandler} runs that command; a name subscribed by
 * {@link #subscribe} is an event for its {@link JSBridgeCallback}. The answer comes back to the page as
 * {@code ralnevanBridgeOnResult(callbackId, result)}.
 * </p>
 */
public class JSBridge {

    static final String INTERFACE_NAME = "RalnevanJSBridge";

    private JSBridgingWebView webView;
    private Map<String, Class<? extends BridgeRequestHandler>> handlers;
    private Map<String, JSBridgeCallback> subscriptions;
    private Handler mainHandler;

    JSBridge(JSBridgingWebView webView) {
        this.webView = webView;
        handlers = new HashMap<String, Class<? extends BridgeRequestHandler>>();
        subscriptions = new HashMap<String, JSBridgeCallback>();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    void registerHandler(String command, Class<? extends BridgeRequestHandler> handlerClass) {
        handlers.put(command, handlerClass);
    }

    public void subscribe(String eventName, JSBridgeCallback callback) {
        subscriptions.put(eventName, callback);
    }

    public void unsubscribe(String eventName) {
        subscriptions.remove(eventName);
    }

    /**
     * Called by the page, on the WebView's JavaScript thread; the call runs on the main thread.
     */
    @JavascriptInterface
    public void call(final String name, final String params, final String callbackId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(name, params, new JSBridgeResponse(webView, callbackId));
            }
        });
    }

    private void dispatch(String name, String params, JSBridgeResponse response) {
        JSONObject json;
        try {
            json = (params == null || params.isEmpty()) ? new JSONObject() : new JSONObject(params);
        } catch (JSONException e) {
            Logger.error("JSBridge", "invalid params of " + name + ": " + params, e);
            response.onResult(RalnevanUtils.createErrorObject("invalid_request", e.toString()));
            return;
        }

        Class<? extends BridgeRequestHandler> handlerClass = handlers.get(name);
        if (handlerClass != null) {
            BridgeRequestHandler handler;
            try {
                handler = handlerClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the handler of " + name, e);
            }
            handler.handle(webView, json, response);
            return;
        }

        JSBridgeCallback subscription = subscriptions.get(name);
        if (subscription != null) {
            subscription.handleMessage(name, json, response);
            return;
        }

        Logger.error("JSBridge", "no command or subscription: " + name);
        response.onResult(RalnevanUtils.createErrorObject("invalid_request", "unknown command: " + name));
    }
}
