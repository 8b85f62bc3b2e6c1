/*
 * Sends a POST that sets the current user's purchase-limit level and reports the outcome through a
 * three-way listener. submit first checks for a user id. It then puts the id into the server's
 * purchase-limit URL, signs the request with the session's access token and sends the payload's
 * JSON body. A success calls onSuccess. An HTTP error whose body is JSON with an "error" key
 * becomes an OAuthError for onErrorResponse, and every other failure reaches onFailure with the
 * original throwable.
 */
package com.ralnevan.android.shellappsdk.requester;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.billing.UserPurchaseLimitLevel;
import com.ralnevan.android.shellappsdk.network.OAuthHttpClient;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.Map;

import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.HttpResponseHandler;
import jp.obtarel.android.http.util.HttpResponseException;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseLimitRequest {

    private RalnevanContext context;
    private RalnevanSession session;

    public PurchaseLimitRequest(RalnevanContext aContext, RalnevanSession aSession) {
        context = aContext;
        session = aSession;
    }

    public void submit(final PurchaseLimitPayload payload, final PurchaseLimitListener listener) {
        // Checked first because buildUrl passes the id to String.replace, which throws
        // NullPointerException on a null replacement; here the listener is told directly and no
        // request is made.
        if (session.getUserId() == null) {
            listener.onFailure(new IllegalArgumentException("userId is null"));
            return;
        }

        final String url = buildUrl(session.getServerConfig().getUserPurchaseLimitApi(), session.getUserId());
        OAuthHttpClient oAuthHttpClient = new OAuthHttpClient(2, session.getAccessToken());
        oAuthHttpClient.setContextHolder(context.getHttpUtil());
        oAuthHttpClient.setUrl(url);
        HttpRequest req = RalnevanUtils.createHttpRequest(session, oAuthHttpClient);
        req.setMethod("POST");
        JSONObject json = payload.getBody();
        req.setHeader("Content-type", "application/json; charset=utf-8");
        req.setBody(json.toString());

        Logger.verbose("UserPurchaseLimitSetRequester", "requesting: " + url);
        oAuthHttpClient.execute(req, new HttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                Logger.verbose("UserPurchaseLimitSetRequester", "received: " + response);
                // The response body is only logged; the listener gets no data from it.
                listener.onSuccess();
            }

            @Override
            public void onFailure(Throwable err, String str) {
                super.onFailure(err, str);
                if (err instanceof HttpResponseException) {
                    Logger.verbose("UserPurchaseLimitSetRequester", "received error: " + err + ", statusCode=" + ((HttpResponseException) err).getStatusCode());
                    JSONObject json;
                    try {
                        // A body that does not parse, or one without an "error" key, falls into
                        // the catch below, which reports the original HTTP error rather than the
                        // JSONException.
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
        // String.replace swaps every literal "{user_id}", so a base ending
        // "/users/{user_id}/limit" with id "u1" gives "/users/u1/limit"; a base without the
        // placeholder comes back unchanged.
        String url = base.replace("{user_id}", userId);
        return url;
    }

    public static interface PurchaseLimitListener {
        public void onSuccess();
        public void onErrorResponse(OAuthError error);
        public void onFailure(Throwable err);
    }

    public static class PurchaseLimitPayload {
        private JSONObject body;

        public PurchaseLimitPayload(RalnevanContext aContext, RalnevanSession aSession, UserPurchaseLimitLevel level) throws JSONException {
            body = new JSONObject();
            // The request body carries a single key, e.g. {"level": <level.getValue()>}.
            body.put("level", level.getValue());
        }

        public JSONObject getBody() {
            return body;
        }
    }
}
