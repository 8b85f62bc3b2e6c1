/*
 * HTTP client that adds a Bearer Authorization header and an Accept-Language header to each
 * request before handing it to the base client. It also wraps calls in a JSON-RPC 2.0 envelope.
 * Only OAuth version 2 with oauth enabled gets past signing; a disabled flag or any other version
 * throws RuntimeException from sendRequest. callJsonRpc builds the envelope, posts it through
 * sendRequest, and unwraps the result or error member before passing it to the caller's
 * JsonResponseHandler.
 */
package com.ralnevan.android.shellappsdk.network;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.Logger;

import java.util.Date;
import java.util.Locale;

import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.HttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthHttpClient extends HttpClient {

    private String token;
    /**
     * Defaults to true, so a client built with the single-argument constructor and version 2 still
     * signs requests.
     */
    private boolean oauthEnabled = true;
    /**
     * Only 2 builds a header; buildAuthorizationHeader rewrites any value other than 1 or 2 to 1
     * before throwing.
     */
    private int oauthVersion;

    public OAuthHttpClient(int version) {
        this.oauthVersion = version;
    }

    /**
     * The version is stored by this(version) before the check, and any value other than 2 throws
     * IllegalArgumentException.
     */
    public OAuthHttpClient(int version, String token) {
        this(version);
        if (version != 2) {
            throw new IllegalArgumentException("This constructor is for V2.");
        }
        this.setToken(token);
        this.setOauthEnabled(true);
    }

    /**
     * Returns the one stored token whatever the request, so all requests sent by this client share
     * it.
     */
    private String getToken(HttpRequest request) {
        return this.token;
    }

    public String buildAuthorizationHeader(HttpRequest request) {
        String authHeader = null;

        // For example, version 2 with token abc gives the header value Bearer abc.
        if (oauthVersion == 2) {
            // Build bearer authorization header
            authHeader = "Bearer " + this.getToken(request);
        } else if (oauthVersion == 1) {
            throw new RuntimeException("Not implemented.");
        } else {
            Logger.error("RalnevanHttpClient", "Unimplemented oauth version used: " + oauthVersion + ". Default to v1");
            oauthVersion = 1;
            // Falls back to v1, which is not implemented
            throw new RuntimeException("Not implemented.");
        }
        return authHeader;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setOauthEnabled(boolean oauth) {
        this.oauthEnabled = oauth;
    }

    @Override
    public void sendRequest(HttpRequest request, HttpResponseHandler responseHandler) {
        if (!this.oauthEnabled) {
            throw new RuntimeException("Not implemented.");
        } else {
            // Sign the request
            String authHeader = this.buildAuthorizationHeader(request);
            // Set before delegating, so it replaces any Authorization header the caller put on the
            // request.
            request.setHeader("Authorization", authHeader);
            Logger.debug("RalnevanHttpClient", "Authorization Header set");
        }

        // Send the device language, falling back to English
        String locale = Locale.getDefault().getLanguage();

        Logger.debug("RalnevanHttpClient", "RalnevanHttpClient - Using locale: " + locale);
        // Locale.getLanguage returns an empty string when the default locale has no language, and
        // English is sent in that case.
        if (locale.length() == 0) {
            locale = "en";
            Logger.error("RalnevanHttpClient",
                    "RalnevanHttpClient - Unable to get default locale for this device, using en instead");
        }

        request.setHeader("Accept-Language", locale);

        super.sendRequest(request, responseHandler);
    }

    /**
     * Mutates the caller's request by setting its content type, body and method to POST, then
     * sends it through sendRequest, so it is signed like any other request.
     */
    public void callJsonRpc(HttpRequest request, String method, JSONObject params, final JsonResponseHandler handler) {
        JSONObject rpcParam = new JSONObject();
        try {
            rpcParam.put("jsonrpc", "2.0");
            rpcParam.put("method", method);
            // The id is the current time in whole seconds as a string; for example, 12345678 ms
            // gives "12345", so two calls within one second share an id.
            rpcParam.put("id", Long.toString((new Date().getTime()) / 1000));
            rpcParam.put("params", params);

            request.setHeader("Content-type", "application/json; charset=utf-8");
            request.setBody(rpcParam.toString());
            request.setMethod("POST");

            Logger.verbose("RalnevanHttpClient", "requestBody - " + rpcParam.toString());

            // wrap response handler to decode RPC response format
            this.sendRequest(request, new JsonResponseHandler() {
                @Override
                public void onObjectResponse(JSONObject response) {
                    // result takes precedence over error. A null result passes null to the caller,
                    // an object result passes the inner object, and any other result value, such
                    // as a number or array, passes the whole envelope.
                    if (response.has("result")) {
                        if (response.isNull("result")) {
                            handler.onObjectResponse(null);
                        } else {
                            JSONObject payload = response.optJSONObject("result");
                            if (payload != null) {
                                handler.onObjectResponse(payload);
                            } else {
                                handler.onObjectResponse(response);
                            }
                        }
                    } else if (response.has("error")) {
                        Logger.debug("RalnevanHttpClient", "The request returns some error:"
                                + response.optString("error"));
                        // handleErrorObject maps the RPC code, so an error with code -32603
                        // reaches the caller's onError as 500 with a null response.
                        handler.handleErrorObject(response);
                    } else {
                        // When neither member is present, the caller gets code 0, message no
                        // result, and a null response.
                        handler.onError(new RalnevanError(0, "no result"), null);
                    }
                }

                @Override
                public void onError(RalnevanError error, JSONObject errorResponse) {
                    handler.onError(error, errorResponse);
                }

                @Override
                public void onFinish() {
                    // super.onFinish checks the wrapper's own result field, and the caller's
                    // onFinish is then called so it learns the request has ended.
                    super.onFinish();
                    handler.onFinish();
                }
            });

        } catch (JSONException e) {
            // If building the envelope throws JSONException, nothing is sent and the caller gets
            // BAD_REQUEST with a null response.
            handler.onError(new RalnevanError(ErrorMap.BAD_REQUEST, e), null);
        }
    }

}
