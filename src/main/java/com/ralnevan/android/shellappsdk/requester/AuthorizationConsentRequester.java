/*
 * Builds an authorization request for a consent flow and opens the device browser on a
 * session-check page whose query carries the authorize URL as its redirect target.
 * AuthorizationRequest merges caller-supplied JSON parameters with fixed SDK, package and prompt
 * values. buildAuthorizeUri appends those values to the server's authorize endpoint, and
 * buildConsentUri wraps that URI inside the session-check endpoint. openConsentPage subscribes to
 * "/authorization_response_callback" on the context's callback receiver before launching the
 * browser, so the outcome comes back through that subscription. Subclasses reuse the protected
 * context and session fields and both URI builders.
 */
package com.ralnevan.android.shellappsdk.requester;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.WebViewListener;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 認可リクエストを行う Requester
 */
public class AuthorizationConsentRequester {

    /**
	 * AuthorizationConsentRequester のリクエスト結果を受け取るリスナ
	 */
    public static interface AuthorizationConsentListener {
        public void onSuccess(AuthorizationResult response);

        public void onError(OAuthError error);

        public void onFailure(Throwable error);
    }

    public static class AuthorizationResult  {
        private String code;
        private String idToken;
        private String accessToken;
        private String sessionState;
        private Map<String, String> parameters;

        /**
         * The map is copied into a new HashMap, so later changes to the caller's map do not alter
         * this result.
         */
        private AuthorizationResult(Map<String, String> parameters, String code, String idToken,
                String accessToken, String sessionState) {

            this.parameters = new HashMap<String, String>(parameters);
            this.code = code;
            this.idToken = idToken;
            this.accessToken = accessToken;
            this.sessionState = sessionState;
        }

        /**
         * Returns a read-only view, so callers cannot change the parameters held here.
         */
        public Map<String, String> getParameters() {
            return Collections.unmodifiableMap(parameters);
        }

        public String getIdToken() {
            return idToken;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getSessionState() {
            return sessionState;
        }

        /**
         * Keys absent from the query leave their field null, while the full map is kept. For
         * example, code=abc&state=x gives code "abc", null tokens, and getParameters() still holds
         * state.
         */
        public static AuthorizationResult fromMap(Map<String, String> parameters) {
            String code = parameters.get("code");
            String idToken = parameters.get("id_token");
            String accessToken = parameters.get("access_token");
            String sessionState = parameters.get("session_state");
            return new AuthorizationResult(parameters, code, idToken, accessToken, sessionState);
        }
    }

    public static class AuthorizationRequest {
        private Map<String, String> parameters;

        /**
         * The fixed keys are put after the caller's values, so they overwrite any entries with the
         * same name. For example, a caller's prompt=login is sent as prompt=consent.
         * client_origin_uri is removed even when supplied, so it never reaches the authorize URL.
         */
        private AuthorizationRequest(RalnevanContext context, Map<String, String> parameters) {
            this.parameters = new HashMap<String, String>(parameters);
            this.parameters.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.parameters.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            this.parameters.put("package", context.getAppInfoProvider().getPackageName());
            this.parameters.put("prompt", "consent");
            this.parameters.put("use_vc", "1");
            this.parameters.remove("client_origin_uri");
        }

        public Map<String, String> getParameters() {
            return parameters;
        }

        /**
         * session_token_kid is added before the constructor runs, so the argument replaces any
         * session_token_kid that came in the JSON.
         */
        public static AuthorizationRequest create(RalnevanContext context, JSONObject params, String sessionTokenKid) {
            Map<String, String> queryParameters = RalnevanUtils.toMap(params);
            queryParameters.put("session_token_kid", sessionTokenKid);
            return new AuthorizationRequest(context, queryParameters);
        }
    }

    /**
     * Protected so that subclasses such as EasyRegistrationRequester can build URIs from the same
     * context and session.
     */
    protected RalnevanContext context;
    protected RalnevanSession session;

    public AuthorizationConsentRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void openConsentPage(Activity activity, AuthorizationRequest request,
            final AuthorizationConsentListener listener) {

        // Returns before subscribing or opening the browser, so the listener gets onFailure and no
        // callback handler is left registered.
        if (activity.isFinishing()) {
            Logger.error("AuthorizationConsentRequester", "Failed to open url because activity is finishing");
            listener.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        Uri authorizeUri = buildAuthorizeUri(request);
        // The same authorize URI is passed as both redirect targets, so the session-check page is
        // given one destination whether or not a session exists.
        Uri consentUri = buildConsentUri(authorizeUri, authorizeUri);

        // The handler is registered before the browser is launched, so it is already in place when
        // the app is called back on this path.
        context.getCallbackIntentReceiver().subscribe("/authorization_response_callback",
                new WebViewListener() {

            @Override
            public void onUrlRequested(String url, Uri uri) {
                // Only the presence of an "error" key decides the branch. A query with neither
                // error nor code still reaches onSuccess, with null fields.
                Map<String, String> parameters = RalnevanUtils.parseQuery(uri.getEncodedQuery());
                if (parameters.containsKey("error")) {
                    OAuthError error = new OAuthError(parameters);
                    listener.onError(error);
                }
                else {
                    AuthorizationResult result = AuthorizationResult.fromMap(parameters);
                    listener.onSuccess(result);
                }

            }

            // Closing the view is reported through onError as a synthetic OAuthError with error
            // "user_canceled", not through onFailure.
            @Override
            public void onViewClosed() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("error", "user_canceled");
                parameters.put("error_description", "canceled");
                OAuthError error = new OAuthError(parameters);
                listener.onError(error);
            }
        });

        // 同意画面表示のためデバイスのブラウザを起動する
        Logger.verbose("AuthorizationConsentRequester", "launching external browser: " + consentUri);
        context.openInBrowser(activity, consentUri);

    }

    public Uri buildAuthorizeUri(AuthorizationRequest request) {
        // Starts from the configured authorize URL and keeps any query it already has, appending
        // each request parameter to it.
        Uri.Builder builder = Uri.parse(session.getServerConfig().getAuthorize()).buildUpon();
        RalnevanUtils.appendQueryParameters(builder, request.getParameters());
        return builder.build();
    }

    public Uri buildConsentUri(Uri authorizeUri, Uri noSignUpAuthorizeUri) {
        // For example, with authorize URI A the result is the session-check URL plus
        // redirect_uri=A, redirect_uri_when_exists_session=B, the session's client_id and the app
        // package.
        Uri.Builder builder = Uri.parse(session.getServerConfig().getSessionCheck()).buildUpon();

        Map<String, String> params = new HashMap<String, String>();
        params.put("redirect_uri", authorizeUri.toString());
        params.put("redirect_uri_when_exists_session", noSignUpAuthorizeUri.toString());
        params.put("client_id", session.getClientId());
        params.put("package", context.getAppInfoProvider().getPackageName());
        RalnevanUtils.appendQueryParameters(builder, params);

        return builder.build();
    }
}
