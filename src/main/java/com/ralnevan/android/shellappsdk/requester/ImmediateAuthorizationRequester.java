/*
 * Runs a silent authorization: it sends a GET to the server's authorize endpoint with automatic
 * redirects turned off, then follows each 302 itself. Every Location is resolved against the URL
 * of the hop that returned it. If the resolved path ends in "/android/redirect", the chain stops
 * and the query and fragment parameters become either an OAuthError or an AuthorizationResult. Any
 * other location is requested again with no added parameters. AuthorizationRequest supplies the
 * parameter map for the first hop, and ImmediateAuthorizationCallback receives the outcome.
 */
package com.ralnevan.android.shellappsdk.requester;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpResponseHandler;
import jp.obtarel.android.http.util.HttpResponseException;

import org.json.JSONObject;

public class ImmediateAuthorizationRequester {

    private RalnevanContext context;
    private RalnevanSession session;

    public ImmediateAuthorizationRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    /**
     * Starts the chain at the authorize URL from the session's server config. The request's
     * parameters are attached only to this first hop; later hops carry whatever the server put in
     * the Location.
     */
    public void requestAuthorization(AuthorizationRequest authorizationRequest, ImmediateAuthorizationCallback callback) {
        sendRequest(session.getServerConfig().getAuthorize(), authorizationRequest.getParameters(), callback);
    }

    /**
     * Builds and fires one GET hop. The response handler calls this method again for each
     * intermediate redirect and passes the same callback along. queryParams is null on those later
     * hops.
     */
    private void sendRequest(String url, Map<String, String> queryParams, final ImmediateAuthorizationCallback callback) {
        final HttpClient client = new HttpClient();
        client.setContext(context.getAppContext());
        client.setUrl(url);

        HttpRequest req = RalnevanUtils.createHttpRequest(session, client);
        // Redirects must not be followed automatically, because the handler has to see each
        // Location to detect the redirect URI and read its parameters.
        req.setInstanceFollowRedirects(false);
        req.setMethod("GET");
        if (queryParams != null) {
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                req.addQueryParam(entry.getKey(), entry.getValue());
            }
        }
        Logger.verbose("ImmediateAuthorizationRequester", "requesting: " + url + " with queryParams: " + req.getQueryParams());

        client.execute(req, new HttpResponseHandler() {
            // Any response the client reports as success, for example a 200, counts as a failure
            // here, because this flow can only finish through a redirect. The status code is
            // placed in the exception message.
            @Override
            public void onSuccessWithStatus(String content, int responseCode) {
                super.onSuccess(content);
                Logger.verbose("ImmediateAuthorizationRequester",
                        "received: " + content);
                callback.onFailure(new ProtocolException("unexpected response code: "
                        + responseCode));
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Logger.verbose("ImmediateAuthorizationRequester",
                        "received error: " + error + ", content: " + content);
                // With redirects disabled, a 302 arrives here as an HttpResponseException. Other
                // error types, such as a connection failure, go to callback.onFailure unchanged.
                if (error instanceof HttpResponseException) {
                    HttpResponseException hre = (HttpResponseException) error;
                    int statusCode = hre.getStatusCode();
                    Map<String, List<String>> headers = hre.getHeaderFields();
                    // Only 302 continues the flow. For example, a 303 is reported as "unexpected
                    // response code: 303".
                    if (statusCode != HttpURLConnection.HTTP_MOVED_TEMP) {
                        callback.onFailure(new ProtocolException("unexpected response code: " + statusCode));
                        return;
                    }
                    // If several Location headers are present, the last one is used.
                    String location = RalnevanUtils.getLastElement(headers.get("Location"));
                    if (location == null) {
                        callback.onFailure(new ProtocolException("Location header is missing"));
                        return;
                    }
                    String redirectUrl;
                    try {
                        // a relative Location is resolved against the request's URL
                        redirectUrl = new URL(new URL(url), location).toString();
                    } catch (MalformedURLException e) {
                        // A location that cannot be resolved becomes null, so it takes the same
                        // failure path as the check just below.
                        redirectUrl = null;
                    }
                    if (redirectUrl == null) {
                        callback.onFailure(new ProtocolException("Location header has no value"));
                        return;
                    }

                    Logger.verbose("ImmediateAuthorizationRequester", "received redirect path: "
                            + Uri.parse(redirectUrl).getPath());
                    if (!isRedirectUri(redirectUrl)) {
                        sendRequest(redirectUrl, null, callback);
                        return;
                    }

                    // Parameters are taken from both the query and the fragment, so the server may
                    // return values in either place.
                    Map<String, String> queryParams = parseUriParams(redirectUrl);
                    // The presence of the "error" key alone decides between the error and the
                    // success callback.
                    if (queryParams.containsKey("error")) {
                        OAuthError oauthError = new OAuthError(queryParams);
                        callback.onOAuthError(oauthError);
                    } else {
                        AuthorizationResult result = AuthorizationResult.parse(queryParams);
                        callback.onSuccess(result);
                    }
                } else {
                    callback.onFailure(error);
                }
            }

            // Only the path suffix is compared; scheme, host and query play no part in the match.
            private boolean isRedirectUri(String url) {
                Uri result = Uri.parse(url);
                return result.getPath().endsWith("/android/redirect");
            }

            // Query parameters are merged first and fragment parameters second, so when a name
            // appears in both, the fragment value wins. For example, "?state=a#state=b" yields
            // state=b.
            private Map<String, String> parseUriParams(String uriString) {
                Uri uri = Uri.parse(uriString);
                Map<String, String> params = new HashMap<String, String>();
                if (uri.getEncodedQuery() != null) {
                    params.putAll(RalnevanUtils.parseQuery(uri.getEncodedQuery()));
                }
                if (uri.getEncodedFragment() != null) {
                    params.putAll(RalnevanUtils.parseQuery(uri.getEncodedFragment()));
                }
                return params;
            }
        });
    }

    /**
     * onSuccess fires for a redirect URI without "error". onOAuthError fires when that URI carries
     * "error". onFailure covers transport errors, any status other than 302, and a missing or
     * unresolvable Location.
     */
    public interface ImmediateAuthorizationCallback {

        public void onSuccess(AuthorizationResult result);

        public void onOAuthError(OAuthError error);

        public void onFailure(Throwable error);
    }

    /**
     * Only fromJson can create an instance, because the constructor is private.
     */
    public static class AuthorizationRequest {

        private Map<String, String> parameters;

        private AuthorizationRequest(RalnevanContext context, Map<String, String> parameters) {
            // The caller's map is copied and then overwritten with the SDK name, SDK version,
            // package name, prompt=none and use_vc=1, so caller values for those keys are replaced
            // and client_origin_uri is dropped.
            this.parameters = new HashMap<String, String>(parameters);
            this.parameters.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.parameters.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            this.parameters.put("package", context.getAppInfoProvider().getPackageName());
            // In OpenID Connect, prompt=none tells the server to answer without showing any login
            // or consent page.
            this.parameters.put("prompt", "none");
            this.parameters.put("use_vc", "1");
            this.parameters.remove("client_origin_uri");
        }

        /**
         * Returns the live map, not a copy, so changes made before requestAuthorization are sent
         * with the request.
         */
        public Map<String, String> getParameters() {
            return parameters;
        }

        public static AuthorizationRequest fromJson(RalnevanContext context, JSONObject json) {
            Map<String, String> parameters = RalnevanUtils.toMap(json);
            return new AuthorizationRequest(context, parameters);
        }
    }

    /**
     * Holds the full parameter map from the redirect, plus the standard response fields pulled out
     * of it.
     */
    public static class AuthorizationResult {

        private Map<String, String> parameters;
        private String code;
        private String idToken;
        private String accessToken;
        private String sessionState;

        private AuthorizationResult(Map<String, String> parameters, String code, String idToken,
                String accessToken, String sessionState) {
            this.parameters = new HashMap<String, String>(parameters);
            this.code = code;
            this.idToken = idToken;
            this.accessToken = accessToken;
            this.sessionState = sessionState;
        }

        public Map<String, String> getParameters() {
            // Callers get a read-only view, so the stored map cannot be altered through this
            // getter.
            return Collections.unmodifiableMap(parameters);
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getSessionState() {
            return sessionState;
        }

        /**
         * A key that is absent leaves its field null. For example, a fragment with only
         * access_token and session_state gives a null code and a null idToken.
         */
        public static AuthorizationResult parse(Map<String, String> responseParams) {
            String code = responseParams.get("code");
            String idToken = responseParams.get("id_token");
            String accessToken = responseParams.get("access_token");
            String sessionState = responseParams.get("session_state");
            return new AuthorizationResult(responseParams, code, idToken, accessToken, sessionState);
        }
    }
}
