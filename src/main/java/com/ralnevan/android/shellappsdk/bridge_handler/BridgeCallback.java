/*
 * Receives the JSON result that a bridge handler produces for one request.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import org.json.JSONObject;

public interface BridgeCallback {
    void onResult(JSONObject result);
}
