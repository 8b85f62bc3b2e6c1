/*
 * Static helpers for the SDK's HTTP, URI, JSON and request-signing work. They build requests
 * carrying the session's user agent and recognise or build the ralnevan-client redirect URIs. They
 * also convert between JSONObject, string maps and query strings, and sign request payloads as
 * HS256 JWTs using the app's client credentials.
 */
package com.ralnevan.android.shellappsdk.util;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.NameValuePair;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanUtils {

    /**
     * Shared charset used for every string-to-byte conversion here and in JWT, so signing input
     * and secrets are always encoded as UTF-8.
     */
    public final static Charset utf8 = Charset.forName("UTF-8");

    public static HttpRequest createHttpRequest(RalnevanSession session, HttpClient httpClient) {

        // Only two headers are set: the session's User-Agent and the configured X-Requested-With
        // value.
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setHeader("User-Agent", session.getUserAgent());
        httpRequest.setHeader("X-Requested-With", UserAgentConfig.getInstance().getXRequestedWithHttpClient());

        return httpRequest;
    }

    public static String getOrigin(Uri uri) {

        return uri.getScheme() + "://" + uri.getAuthority();
    }

    public static JSONObject createErrorObject(String error, String errorDescription) {

        JSONObject json = new JSONObject();
        try {
            json.put("error", error);
            json.put("error_description", errorDescription);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    public static boolean isClientUri(String host, Uri uri) {

        if ("intent".equals(uri.getScheme())) {
            if (host.equals(uri.getHost())) {
                if (uri.getFragment() != null && uri.getFragment().contains("scheme=ralnevan-client;")) {
                    return true;
                }
            }
        } else if ("ralnevan-client".equals(uri.getScheme())) {
            if (host.equals(uri.getHost())) {
                return true;
            }
        }
        return false;
    }

    public static Uri buildClientIntent(RalnevanContext ralnevanCtx, RalnevanSession session) {

        String host = session.getClientId();
        String packageName = ralnevanCtx.getAppInfoProvider().getPackageName();

        Uri.Builder intentUrlBuilder = new Uri.Builder();
        intentUrlBuilder.scheme("intent");
        intentUrlBuilder.authority(host);
        intentUrlBuilder.encodedFragment("Intent;scheme=ralnevan-client;package=" + packageName + ";end");
        return intentUrlBuilder.build();
    }

    public static Map<String, String> toMap(JSONObject json) {

        Map<String, String> map = new HashMap<String, String>();
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String data;
            try {
                // A JSONException from getString is rethrown as RuntimeException, so one bad key
                // fails the whole conversion rather than being skipped.
                data = json.getString(key);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            map.put(key, data);
        }
        return map;
    }

    public static JSONObject toJsonObject(Map<String, String> map) {

        return new JSONObject(map);
    }

    public static void appendQueryParameters(Uri.Builder urlBuilder, Map<String, String> map) {

        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Parameters are appended in the map's iteration order, so a HashMap gives no fixed
            // order in the URL.
            urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
    }

    public static Map<String, String> parseQuery(String query) {

        Map<String, String> params = new HashMap<String, String>();
        for (Pair<String, String> pair : UrlUtils.parseQueryToPairs(query)) {
            // A key repeated in the query keeps only its last value, because later pairs overwrite
            // earlier ones in the map.
            params.put(pair.getFirst(), pair.getSecond());
        }
        return params;
    }

    public static String getLastElement(List<String> path) {

        // A null or empty list gives null rather than throwing; for [a, b, c] the result is "c".
        if (path == null || path.isEmpty()) {
            return null;
        }
        return path.get(path.size() - 1);
    }

    public static String signRequest(RalnevanContext ctx, RalnevanSession session, JSONObject request) {

        NameValuePair passcode = ctx.getClientCredentials();

        // Create the JWT header
        JSONObject header = new JSONObject();
        try {
            header.put("alg", "HS256");
            // The credential name goes into the header as kid, and its value, encoded as UTF-8,
            // becomes the HMAC secret below.
            header.put("kid", passcode.getName());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Create the JWT claims set
        JSONObject claimsSet = new JSONObject();
        try {
            // The claims are jti from the session, iss as the package name, aud as the server
            // config's currency origin, sub as the client id and iat from ctx.getUnixTime. The
            // payload is nested whole under request.
            claimsSet.put("jti", session.generateJwtId());
            claimsSet.put("iss", ctx.getAppInfoProvider().getPackageName());
            claimsSet.put("aud", session.getServerConfig().getCurrencyOrigin());
            claimsSet.put("sub", session.getClientId());
            claimsSet.put("iat", ctx.getUnixTime());
            claimsSet.put("request", request);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Sign the request
        byte[] secret = passcode.getValue().getBytes(utf8);
        JWT jwt = new JWT(header, claimsSet);
        String signedRequest;
        try {
            // The header always carries alg HS256, so sign does not hit its algorithm checks here.
            // The result has the form base64(header).base64(claims).base64(signature).
            signedRequest = jwt.sign(secret);
        } catch (JWT.FormatException e) {
            throw new RuntimeException(e);
        }
        return signedRequest;
    }
}
