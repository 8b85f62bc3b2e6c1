/*
 * Extends the consent flow with a registration step that the device browser visits before
 * authorization. openRegistrationPage signs a register token with the client secret, then nests
 * three URIs. The authorize URI becomes the post-registration redirect of the registration URI.
 * That registration URI, together with the plain authorize URI, is wrapped in the session-check
 * URI. The callback subscription and the result handling match
 * AuthorizationConsentRequester.openConsentPage: an "error" key gives onError, a closed view gives
 * a "user_canceled" OAuthError, and anything else gives an AuthorizationResult.
 */
package com.ralnevan.android.shellappsdk.requester;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.WebViewListener;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Easy Registration 画面を開く Requester
 */
public class EasyRegistrationRequester extends AuthorizationConsentRequester {

    /**
     * @param context
     * @param session
     */
    public EasyRegistrationRequester(RalnevanContext context, RalnevanSession session) {
        super(context, session);
    }

    /**
     * Easy Registration 画面を開く
     *
     * @param activity
     * @param request
     */
    public void openRegistrationPage(Activity activity, String clientId, String clientSecret,
            AuthorizationRequest request, final AuthorizationConsentListener listener) {

        // Returns before signing or subscribing when the activity is finishing.
        if (activity.isFinishing()) {
            Logger.error("EasyRegistrationRequester", "Failed to open url because activity is finishing");
            listener.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        // nickname may be absent, and then the token is built without a nickname claim.
        String nickname = request.getParameters().get("nickname");
        String registerToken = createRegisterToken(clientId, clientSecret, nickname);

        Uri authorizeUri = buildAuthorizeUri(request);
        Uri registerUri = buildRegisterUri(authorizeUri, registerToken);
        // Here the two builder arguments differ: the registration URI goes in as redirect_uri, and
        // the plain authorize URI goes in as redirect_uri_when_exists_session.
        Uri consentUri = buildConsentUri(registerUri, authorizeUri);

        // Subscribed before the browser launch, so the callback path already has a handler when it
        // is called.
        context.getCallbackIntentReceiver().subscribe("/authorization_response_callback",
                new WebViewListener() {

            @Override
            public void onUrlRequested(String url, Uri uri) {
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

            @Override
            public void onViewClosed() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("error", "user_canceled");
                parameters.put("error_description", "canceled");
                OAuthError error = new OAuthError(parameters);
                listener.onError(error);
            }
        });

        // Easy Registration 画面表示のためデバイスのブラウザを起動する
        Logger.verbose("EasyRegistrationRequester", "launching external browser: " + consentUri);
        context.openInBrowser(activity, consentUri);

    }

    /**
     * Easy Registration の URL を作成する。
     *
     * @param authorizeUri
     * @param registerToken
     */
    public Uri buildRegisterUri(Uri authorizeUri, String registerToken) {
        // The register token and the authorize URI are appended to the configured
        // easy-registration URL.
        Uri.Builder builder = Uri.parse(session.getServerConfig().getEasyRegistration()).buildUpon();

        Map<String, String> params = new HashMap<String, String>();
        params.put("register_token", registerToken);
        params.put("post_register_redirect_uri", authorizeUri.toString());
        RalnevanUtils.appendQueryParameters(builder, params);

        return builder.build();
    }

    /**
     * Builds an HS256 JWT whose header kid is the clientId argument, while the sub claim uses the
     * session's client id. The nickname claim is included only when it is non-null and non-empty.
     * JSON or signing errors are rethrown as unchecked RuntimeException, so callers get no checked
     * exception.
     */
    public String createRegisterToken(String clientId, String clientSecret, String nickname)  {
        try {
            JSONObject header = new JSONObject();
            header.put("alg", "HS256");
            header.put("kid", clientId);

            JSONObject payload = new JSONObject();
            payload.put("jti", session.generateJwtId());
            payload.put("iss", context.getAppInfoProvider().getPackageName());
            payload.put("aud", session.getServerConfig().getConnectOrigin());
            payload.put("sub", session.getClientId());
            payload.put("iat", context.getUnixTime());
            if (nickname != null && nickname.length() != 0) {
                payload.put("nickname", nickname);
            }

            // The secret is encoded as UTF-8 bytes to serve as the HMAC key. A null clientSecret
            // throws NullPointerException here.
            byte[] secret = clientSecret.getBytes(RalnevanUtils.utf8);
            JWT token = new JWT(header, payload);
            return token.sign(secret);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (JWT.FormatException e) {
            throw new RuntimeException(e);
        }
    }
}
