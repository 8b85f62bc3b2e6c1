/*
 * Exchanges a signed JWT for a web session. SessionJwt signs an HS256 token with a key id and
 * secret supplied by the caller. requestSession POSTs that token as the raw body to the session
 * API. The reply, itself a JWT, is verified with the same secret, and its "session" claim becomes
 * a SessionInfo holding the URL, cookies, session state and subject. Error statuses with a JSON
 * body containing "error" become an OAuthError; everything else goes to onFailure.
 */
package com.ralnevan.android.shellappsdk.requester;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.util.JsonBooleans;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpResponseHandler;
import jp.obtarel.android.http.util.DateUtils;
import jp.obtarel.android.http.util.HttpResponseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionRequester {

    private RalnevanContext context;
    private RalnevanSession session;

    public SessionRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void requestSession(final SessionJwt sessionJwt, final SessionCallback callback) {
        String jwt = sessionJwt.getToken();

        Uri uri = Uri.parse(session.getServerConfig().getSessionApi());

        final HttpClient client = new HttpClient();
        client.setContext(context.getAppContext());
        // The client receives only the origin of the session API URL, and the path is set on the
        // request below.
        client.setUrl(RalnevanUtils.getOrigin(uri));

        HttpRequest req = RalnevanUtils.createHttpRequest(session, client);
        req.setPath(uri.getPath());
        req.setMethod("POST");
        // The body is the compact JWT string itself, with no form or JSON wrapping.
        req.setBody(jwt);
        Logger.verbose("SessionRequester", "requesting: " + client.getUrl() + req.getPath());

        client.execute(req, new HttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                Logger.verbose("SessionRequester", "received response");

                try {
                    // The reply is verified with the secret from the same SessionJwt that signed
                    // the request, so that object has to stay reachable until the callback fires.
                    SessionInfo sessionInfo = SessionInfo.parseSignedToken(context, content,
                            sessionJwt.getSecret());
                    callback.onSuccess(sessionInfo);
                } catch (JWT.FormatException e) {
                    callback.onFailure(e);
                } catch (JSONException e) {
                    callback.onFailure(e);
                }
            }

            // An HttpResponseException means the server answered with an error status. Its body is
            // expected to be a JSON object.
            @Override
            public void onFailureWithRequest(Throwable error, String content, HttpRequest request) {
                super.onFailureWithRequest(error, content, request);
                if (error instanceof HttpResponseException) {
                    Logger.verbose("SessionRequester", "received error: " + error
                            + ", statusCode=" + ((HttpResponseException) error).getStatusCode());
                    try {
                        Map<String, String> responseParams = RalnevanUtils.toMap(new JSONObject(
                                content));
                        // A JSON body without "error" is turned into a JSONException, so it
                        // reaches onFailure instead of failing inside the OAuthError constructor.
                        if (!responseParams.containsKey("error")) {
                            throw new JSONException("error key is missing");
                        }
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

    public interface SessionCallback {

        public void onSuccess(SessionInfo result);

        public void onOAuthError(OAuthError error);

        public void onFailure(Throwable error);
    }

    public static class SessionJwt {

        String token;
        String secret;

        /**
         * Builds and signs the token immediately; the constructor throws RuntimeException if JSON
         * building or signing fails.
         */
        public SessionJwt(RalnevanContext context, RalnevanSession session, String kid, String secret,
                String loginHint) {
            this.secret = secret;

            try {
                JSONObject header = new JSONObject();
                // HS256 means HMAC-SHA256, so the server must hold the same secret to check the
                // signature.
                header.put("alg", "HS256");
                header.put("kid", kid);

                JSONObject payload = new JSONObject();
                // jti comes from the session for each token. iss is the app's package name, aud
                // and sub are both the client id, and iat is the context's Unix time in seconds.
                payload.put("jti", session.generateJwtId());
                payload.put("iss", context.getAppInfoProvider().getPackageName()); // package
                payload.put("aud", session.getClientId());
                payload.put("sub", session.getClientId());
                payload.put("iat", context.getUnixTime());
                // In org.json, putting a null value removes the key, so a null loginHint leaves
                // login_hint out of the payload.
                payload.put("login_hint", loginHint);

                // The secret's UTF-8 bytes serve as the HMAC key, both here and when the reply is
                // verified.
                byte[] secretBytes = secret.getBytes(RalnevanUtils.utf8);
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

        public String getSecret() {
            return secret;
        }
    }

    /**
     * An immutable result once built; the cookie list is exposed read-only.
     */
    public static class SessionInfo {

        private String sessionUrl;
        private List<HttpCookie> cookies;
        private String sessionState;
        private String subject;

        private SessionInfo(String sessionUrl, List<HttpCookie> cookies, String sessionState,
                String subject) {
            this.sessionUrl = sessionUrl;
            this.cookies = cookies;
            this.sessionState = sessionState;
            this.subject = subject;
        }

        public String getSessionUrl() {
            return sessionUrl;
        }

        public List<HttpCookie> getCookies() {
            return Collections.unmodifiableList(cookies);
        }

        public String getSessionState() {
            return sessionState;
        }

        public String getSubject() {
            return subject;
        }

        /**
         * The signature is checked before any claim is read. A bad signature is reported as a
         * FormatException, so callers treat it like a malformed token.
         */
        public static SessionInfo parseSignedToken(RalnevanContext context, String token, String secret)
                throws JWT.FormatException, JSONException, IllegalArgumentException {
            byte[] secretBytes = secret.getBytes(RalnevanUtils.utf8);
            JWT jwt = JWT.parse(token);
            if (!jwt.verify(secretBytes)) {
                throw new JWT.FormatException("failed to verify jwt");
            }
            JSONObject jwtClaims = jwt.getClaimsSet();
            return parseSession(context, jwtClaims);
        }

        /**
         * Expects {"sub":…, "session":{"url":…, "cookies":[…], "session_state":…}}. Each of these
         * keys is read with a get* call, so a missing one throws JSONException. An empty cookies
         * array gives an empty list.
         */
        private static SessionInfo parseSession(RalnevanContext context, JSONObject json)
                throws JSONException, IllegalArgumentException {
            JSONObject sessionJson = json.getJSONObject("session");
            String url = sessionJson.getString("url");
            JSONArray cookiesJson = sessionJson.getJSONArray("cookies");
            int cookiesJsonLength = cookiesJson.length();
            List<HttpCookie> cookies = new ArrayList<HttpCookie>(cookiesJsonLength);
            for (int i = 0; i < cookiesJsonLength; i++) {
                HttpCookie cookie = parseCookie(context, cookiesJson.getJSONObject(i), url);
                cookies.add(cookie);
            }
            String sessionState = sessionJson.getString("session_state");
            String subject = json.getString("sub");
            return new SessionInfo(url, cookies, sessionState, subject);
        }

        /**
         * Converts one cookie JSON object into an HttpCookie. name and value are required, while
         * expires, maxAge, domain, path and secure are optional.
         */
        private static HttpCookie parseCookie(RalnevanContext context, JSONObject cookieJson, String url)
                throws JSONException, IllegalArgumentException {
            String name = cookieJson.getString("name");
            String value = cookieJson.getString("value");
            String expires = cookieJson.optString("expires", null);
            long maxAge = cookieJson.optLong("maxAge", -1);
            String domain = cookieJson.optString("domain", null);
            String path = cookieJson.optString("path", null);
            boolean secure = JsonBooleans.optBoolean(cookieJson, "secure", false);
            HttpCookie cookie = new HttpCookie(name, value);
            // expires becomes a max-age relative to now, truncated to whole seconds. For example,
            // an expiry 1999 ms ahead gives 1, and one already in the past gives 0.
            if (expires != null) {
                Date expiresDate = DateUtils.parseDate(expires,
                        new String[] { "EEE, dd MMM yyyy HH:mm:ss zzz" });
                long ms = expiresDate.getTime() - System.currentTimeMillis();
                if (ms >= 0) {
                    cookie.setMaxAge(ms / 1000);
                } else {
                    cookie.setMaxAge(0);
                }
            }
            // A maxAge of 0 or more overrides the value derived from expires. The default of -1
            // leaves it untouched.
            if (maxAge >= 0) {
                cookie.setMaxAge(maxAge);
            }
            if (domain != null) {
                // A leading dot is added when missing, so "host.test" becomes ".host.test".
                // Without a domain, the session URL's host is used as is, with no dot.
                String fixedDomain = domain.startsWith(".") ? domain : "." + domain;
                cookie.setDomain(fixedDomain);
            } else {
                cookie.setDomain(Uri.parse(url).getHost());
            }
            if (path != null) {
                cookie.setPath(path);
            } else {
                cookie.setPath("/");
            }
            cookie.setSecure(secure);
            // Version 0 marks the cookie as Netscape-style in java.net.HttpCookie.
            cookie.setVersion(0);

            return cookie;
        }
    }
}
