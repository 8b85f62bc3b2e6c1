/*
 * Routes callback intents whose data URI uses the ralnevan-client scheme to WebViewListener
 * objects registered under a URI path. A caller subscribes a listener for a path; onReceiveIntent
 * later looks up that path, invokes the listener and drops the subscription, so each subscription
 * fires at most once. cancel tells every remaining listener its view closed and empties the map.
 */
package com.ralnevan.android.shellappsdk;

import android.content.Intent;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class CallbackIntentReceiver {

    private Map<String, WebViewListener> callbacks;

    CallbackIntentReceiver() {
        callbacks = new HashMap<String, WebViewListener>();
    }

    /**
     * Only the first listener for a path is kept; subscribing the same path again logs an error
     * and returns false without replacing it.
     */
    public boolean subscribe(String url, WebViewListener listener) {
        if (callbacks.containsKey(url)) {
            Logger.error("CallbackIntentReceiver", "subscribe(): already subscribed: " + url);
            return false;
        }

        callbacks.put(url, listener);
        return true;
    }

    public void unsubscribe(String url) {
        callbacks.remove(url);
    }

    private boolean publish(String url, Uri uri) {
        WebViewListener listener = callbacks.get(url);
        if (listener == null) {
            // TODO: It's normal behavior of some WebViews?
            if (!"/".equals(url)) {
                Logger.error("CallbackIntentReceiver", "publish(): no matching subscription found: " + url);
            }
            return false;
        }
        listener.onUrlRequested(url, uri);
        return true;
    }

    public boolean onReceiveIntent(Intent intent) {
        Logger.verbose("CallbackIntentReceiver", "onReceiveIntent(): received intent: " + intent);
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        /*
         * Check scheme
         */
        String scheme = uri.getScheme();
        if (!"ralnevan-client".equals(scheme)) {
            return false;
        }

        /*
         * Get the URI path (the unique identifier parameter)
         */
        String path = uri.getPath();
        if (path == null) {
            return false;
        }

        boolean result = publish(path, uri);
        unsubscribe(path);
        return result;
    }

    public void cancel() {
        for (WebViewListener listener : callbacks.values()) {
            listener.onViewClosed();
        }
        callbacks.clear();
    }
}
