/*
 * Bridge handler that resets the current session, persists it with save, then replies with an
 * empty JSON object; saving after reset stores the reset state rather than the earlier one.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public class SessionResetHandler extends SessionBridgeHandler {

    @Override
    public void handle(JSBridgingWebView view, JSONObject content, BridgeCallback callback) {
        super.handle(view, content, callback);

        RalnevanSession session = this.getSession();

        session.reset();
        session.save();
        callback.onResult(new JSONObject());
    }

}
