/*
 * Handles a logout request from the web side. It first asks the uninstall requester to run an
 * uninstall with options parsed from the call parameters. Only when that succeeds does it clear
 * the local session through LoginUtils and answer the web callback with the uninstall result.
 * OAuth errors and other failures are answered straight away and leave the session untouched.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.requester.OAuthError;
import com.ralnevan.android.shellappsdk.requester.UninstallRequester;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

/**
 * Requests the uninstall, then clears the session and returns the result.
 */
public class LogoutHandler extends SessionBridgeHandler {

    @Override
    public void handle(final JSBridgingWebView webView, final JSONObject params, final BridgeCallback callback) {
        super.handle(webView, params, callback);

        // The cast throws ClassCastException if the web view was created with a context that is
        // not an Activity, and requestUninstall needs one.
        final Activity activity = ((Activity)getWebView().getContext());
        new UninstallRequester(getRalnevanContext(), getSession()).
            requestUninstall(
                    activity,
                    UninstallRequester.UninstallRequest.fromJson(getRalnevanContext(), params),
                    new UninstallRequester.UninstallCallback() {
                        @Override
                        public void onSuccess(final UninstallRequester.UninstallResult result) {
                            // The response is sent from inside logout's completion callback, so
                            // the web side only hears of success once the session has been
                            // cleared.
                            notifyAndRespond(result.getParameters());
                        }

                        @Override
                        public void onOAuthError(final OAuthError error) {
                            // The error's own parameters are sent back as they are, so the web
                            // side gets the server's error fields rather than an internal_error
                            // object.
                            final JSONObject result = RalnevanUtils.toJsonObject(error.getParameters());
                            getCallback().onResult(result);
                        }

                        @Override
                        public void onFailure(final Exception e) {
                            getCallback().onResult(RalnevanUtils.createErrorObject("internal_error", e.toString()));
                        }
                    });
    }

    private void notifyAndRespond(final Map<String, String> parameters) {
        // The parameters are captured here and turned into JSON only inside onComplete, after
        // logout has finished.
        LoginUtils.logout(getRalnevanContext(), getSession(), false, new LoginUtils.CompletionCallback() {
            @Override
            public void onComplete() {
                final JSONObject result = RalnevanUtils.toJsonObject(parameters);
                getCallback().onResult(result);
            }
        });
    }
}
