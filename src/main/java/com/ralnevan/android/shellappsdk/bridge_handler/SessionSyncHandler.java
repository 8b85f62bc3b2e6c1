/*
 * Bridge handler that runs a local logout through the login utilities for the current session,
 * with the flag set to true; the completion callback does nothing and no result goes back to the
 * page.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public class SessionSyncHandler extends SessionBridgeHandler {
    
    @Override
    public void handle(JSBridgingWebView view, JSONObject content, BridgeCallback callback) {
        super.handle(view, content, callback);

        LoginUtils.logout(this.getRalnevanContext(), this.getSession(), true, new LoginUtils.CompletionCallback() {
            @Override
            public void onComplete() {
                // do nothing
            }
        });
    }
    
}
