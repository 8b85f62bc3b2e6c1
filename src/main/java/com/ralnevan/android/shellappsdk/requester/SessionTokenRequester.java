/*
 * Obtains a key id and key from the server in exchange for a signed token. SessionTokenJwt signs
 * an HS256 token, using the app's client credential name as the key id and its value as the HMAC
 * secret. requestSessionToken POSTs that token to the session-token API. The reply JWT is verified
 * with the same credential value, and its "jwk" claim supplies the key id and key. Error statuses
 * with a JSON body become an OAuthError, and other failures go to onFailure.
 */
package com.ralnevan.android.shellappsdk.requester;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.NameValuePair;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.Map;

import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpResponseHandler;
import jp.obtarel.android.http.util.HttpResponseException;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionTokenRequester {

    private RalnevanContext context;
    private RalnevanSession session;

    public SessionTokenRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void requestSessionToken(final SessionTokenJwt sessionTokenJwt, final SessionTokenCallback callback) {
        String jwt = sessionTokenJwt.getToken();

        Uri uri = Uri.parse(session.getServerConfig().getSessionTokenApi());

        final HttpClient client = new HttpClient();
        client.setContext(context.getAppContext());
        // Only the origin goes to the client; the API path is set on the request.
        client.setUrl(RalnevanUtils.getOrigin(uri));

        HttpRequest req = RalnevanUtils.createHttpRequest(session, client);
        req.setPath(uri.getPath());
        req.setMethod("POST");
        req.setBody(jwt);
        Logger.verbose("SessionTokenRequester", "requesting: " + client.getUrl() + req.getPath() + " with POST body: " + jwt);
        
        client.execute(req, new HttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                Logger.verbose("SessionTokenRequester", "received response");

                try {
                    // Verification uses the context's client credentials, not the SessionTokenJwt
                    // object, so the credentials must not change between request and reply.
                    SessionToken sessionToken = SessionToken.parseSignedToken(context, content);
                    callback.onSuccess(sessionToken);
                } catch (JWT.FormatException e) {
                    callback.onFailure(e);
                } catch (JSONException e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // Error bodies are parsed as JSON. Content that is not a JSON object reaches
                // onFailure as a JSONException.
                if (error instanceof HttpResponseException) {
                    Logger.verbose("SessionTokenRequester", "received error: " + error
                            + ", statusCode=" + ((HttpResponseException) error).getStatusCode());
                    try {
                        Map<String, String> responseParams = RalnevanUtils.toMap(new JSONObject(
                                content));
                        OAuthError oauthError = new OAuthError(responseParams);
                        callback.onOAuthError(oauthError);
                    } catch (JSONException e) {
                        callback.onFailure(e);
                    }
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }

    public interface SessionTokenCallback {

        public void onSuccess(SessionToken result);

        public void onOAuthError(OAuthError error);

        public void onFailure(Throwable error);
    }

    public static class SessionTokenJwt {

        String token;

        /**
         * Signs immediately with the context's client credentials. JSON or signing errors are
         * rethrown as RuntimeException.
         */
        public SessionTokenJwt(RalnevanContext context, RalnevanSession session) {
            NameValuePair clientCredentials = context.getClientCredentials();

            try {
                JSONObject header = new JSONObject();
                header.put("alg", "HS256");
                // The credential name acts as the key id, telling the server which shared secret
                // signed the token.
                header.put("kid", clientCredentials.getName());

                JSONObject payload = new JSONObject();
                payload.put("jti", session.generateJwtId());
                payload.put("iss", context.getAppInfoProvider().getPackageName()); // package
                payload.put("aud", session.getClientId());
                payload.put("sub", session.getClientId());
                // The claims are the same as SessionJwt's, minus login_hint.
                payload.put("iat", context.getUnixTime());

                byte[] secretBytes = clientCredentials.getValue().getBytes(RalnevanUtils.utf8);
                JWT jwt = new JWT(header, payload);
                token = jwt.sign(secretBytes);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            } catch (JWT.FormatException e) {
                throw new RuntimeException(e);
            }
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Holds the key id and key material returned in the reply's "jwk" claim.
     */
    public static class SessionToken {

        private String key;
        private String kid;
        
        private SessionToken(String kid, String key)
        {
            this.kid = kid;
            this.key = key;
        }

        public String getKid() {
            return kid;
        }
        
        public String getKey() {
            return key;
        }
        
        public static SessionToken parseSignedToken(RalnevanContext context, String token)
                throws JWT.FormatException, JSONException {
            // The credential value's UTF-8 bytes must match the key the server used to sign the
            // reply, or verify fails with FormatException.
            byte[] secretBytes = context.getClientCredentials().getValue().getBytes(RalnevanUtils.utf8);
            JWT jwt = JWT.parse(token);
            if (!jwt.verify(secretBytes)) {
                throw new JWT.FormatException("failed to verify jwt");
            }

            // Expects {"jwk":{"kid":…, "k":…}}, where in JWK "k" holds a symmetric key's value. A
            // missing field throws JSONException.
            JSONObject jwk = jwt.getClaimsSet().getJSONObject("jwk");
            String kid = jwk.getString("kid");
            String key = jwk.getString("k");
            return new SessionToken(kid, key);
        }
    }
}
