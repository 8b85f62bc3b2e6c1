package com.ralnevan.android.shellappsdk.webkit;

import org.json.JSONObject;

/**
 * Receives an event the page publishes through the {@link JSBridge}.
 */
public interface JSBridgeCallback {
    void handleMessage(String eventName, JSONObject data, JSBridgeResponse response);
}
