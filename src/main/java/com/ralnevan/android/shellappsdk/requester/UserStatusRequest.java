/*
 * Reads whether the current user is temporary by sending a signed GET to the same purchase-limit
 * URL template that PurchaseLimitRequest posts to. fetch checks for a user id and substitutes it
 * into the URL. On success it parses the body into a UserStatusResponse holding the is_temporary
 * flag. HTTP errors whose JSON body contains "error" go to onErrorResponse as an OAuthError, and
 * all other failures go to onFailure.
 */
package com.ralnevan.android.shellappsdk.requester;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.network.OAuthHttpClient;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.JsonBooleans;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.Map;

import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.HttpResponseHandler;
import jp.obtarel.android.http.util.HttpResponseException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatusRequest {

    private RalnevanContext context;
    private RalnevanSession session;

    public UserStatusRequest(RalnevanContext aContext, RalnevanSession aSession) {
        context = aContext;
        session = aSession;
    }

    public void fetch(final UserStatusListener listener) {
        // Guards buildUrl, whose String.replace throws on a null id; the listener is called before
        // returning and nothing is sent.
        if (session.getUserId() == null) {
            listener.onFailure(new IllegalArgumentException("userId is null"));
            return;
        }

        final String url = buildUrl(session.getServerConfig().getUserPurchaseLimitApi(), session.getUserId());
        OAuthHttpClient oAuthHttpClient = new OAuthHttpClient(2, session.getAccessToken());
        oAuthHttpClient.setContextHolder(context.getHttpUtil());
        oAuthHttpClient.setUrl(url);
        HttpRequest req = RalnevanUtils.createHttpRequest(session, oAuthHttpClient);
        req.setMethod("GET");

        Logger.verbose("UserPurchaseLimitGetRequester", "requesting: " + url);
        oAuthHttpClient.execute(req, new HttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                Logger.verbose("UserPurchaseLimitGetRequester", "received: " + response);

                JSONObject json;
                try {
                    // A body that is not a JSON object, or that fromJson rejects, sends the
                    // JSONException itself to onFailure, whereas the error path below forwards the
                    // HTTP throwable instead.
                    json = new JSONObject(response);
                    UserStatusResponse result = UserStatusResponse.fromJson(context, json);
                    listener.onSuccess(result);
                } catch (JSONException e) {
                    listener.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable err, String str) {
                super.onFailure(err, str);
                if (err instanceof HttpResponseException) {
                    Logger.verbose("UserPurchaseLimitGetRequester", "received error: " + err + ", statusCode=" + ((HttpResponseException) err).getStatusCode());
                    JSONObject json;
                    try {
                        // Only a JSON object with an "error" key becomes an OAuthError; an
                        // unparsable body or one lacking that key falls back to onFailure with the
                        // original HTTP error, not the parse exception.
                        json = new JSONObject(str);
                        Map<String, String> obj = RalnevanUtils.toMap(json);
                        if (!obj.containsKey("error")) {
                            throw new JSONException("error key is missing");
                        }
                        OAuthError error = new OAuthError(obj);
                        listener.onErrorResponse(error);
                    } catch (JSONException e) {
                        listener.onFailure(err);
                    }
                } else
                    listener.onFailure(err);
            }
        });
    }

    private static String buildUrl(String base, String userId) {
        // Replaces every "{user_id}", e.g. "/users/{user_id}/limit" with "u1" gives
        // "/users/u1/limit"; a template without the placeholder is returned as is.
        String url = base.replace("{user_id}", userId);
        return url;
    }

    public static interface UserStatusListener {
        public void onSuccess(UserStatusResponse response);
        public void onErrorResponse(OAuthError error);
        public void onFailure(Throwable err);
    }

    /**
     * Holds a single flag set once at construction; the constructor is private, so outside this
     * file fromJson is the only way to build one.
     */
    public static class UserStatusResponse {
        private boolean isTemporary;

        private UserStatusResponse(boolean aTemporary) {
            isTemporary = aTemporary;
        }

        public boolean isTemporary() {
            return isTemporary;
        }

        public static UserStatusResponse fromJson(RalnevanContext aContext, JSONObject json) throws JSONException {
            // The flag is read from the "is_temporary" key; any JSONException raised here
            // propagates to fetch's success handler, which passes it to onFailure.
            boolean temporary = JsonBooleans.getBoolean(json, "is_temporary");
            return new UserStatusResponse(temporary);
        }
    }
}
