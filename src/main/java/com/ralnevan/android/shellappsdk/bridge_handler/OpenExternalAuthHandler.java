/*
 * Bridge handler that builds a logout request from the JSON content and runs it through a logout
 * requester on the hosting activity. On success it also runs a local logout through the login
 * utilities, and replies with the result parameters as JSON only after that completes. An OAuth
 * error's parameters are returned directly as JSON, and an exception becomes an internal_error
 * object.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import android.app.Activity;

import com.ralnevan.android.shellappsdk.requester.LogoutRequester;
import com.ralnevan.android.shellappsdk.requester.OAuthError;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

public class OpenExternalAuthHandler extends SessionBridgeHandler {

    @Override
    public void handle(JSBridgingWebView view, JSONObject content, BridgeCallback callback) {
        super.handle(view, content, callback);

        // The cast requires the web view's context to be an Activity, because the requester is
        // started against an activity.
        Activity activity = (Activity) this.getWebView().getContext();
        LogoutRequester requester = new LogoutRequester(this.getRalnevanContext(), this
                .getSession());
        requester.requestLogout(activity,
                LogoutRequester.LogoutRequest.fromJson(this.getRalnevanContext(), content),
                new LogoutRequester.LogoutCallback() {
                    @Override
                    public void onSuccess(LogoutRequester.LogoutResult result) {
                        replyWithMap(result.getParameters());
                    }

                    @Override
                    public void onOAuthError(OAuthError error) {
                        JSONObject responseJson = RalnevanUtils.toJsonObject(error.getParameters());
                        getCallback().onResult(responseJson);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        getCallback().onResult(RalnevanUtils.createErrorObject("internal_error", e.toString()));
                    }
                });
    }

    private void replyWithMap(final Map<String, String> params) {
        // The reply is sent from the completion callback, so the page receives the parameters only
        // after LoginUtils.logout has signalled completion; params is final so the anonymous
        // callback can capture it.
        LoginUtils.logout(this.getRalnevanContext(), this.getSession(), true, new LoginUtils.CompletionCallback() {
            @Override
            public void onComplete() {
                JSONObject responseJson = RalnevanUtils.toJsonObject(params);
                getCallback().onResult(responseJson);
            }
        });

    }

}
