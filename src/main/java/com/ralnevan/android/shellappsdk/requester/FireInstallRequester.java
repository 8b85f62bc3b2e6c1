/*
 * Reports an install event to the server and learns whether the app should open a browser on a
 * tracking URL. FireInstallRequest gathers the client id, SDK and package values, together with
 * the caller's tracking cookie and idfa, as query parameters. requestFireInstall appends them to
 * the configured fire-install URL and sends an unauthenticated GET. A successful reply is parsed
 * into FireInstallResult. HTTP error bodies with an "error" key become an OAuthError through
 * onError, and other failures go to onFailure.
 */
package com.ralnevan.android.shellappsdk.requester;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.JsonBooleans;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.android.http.HttpClient;
import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.HttpResponseHandler;
import jp.obtarel.android.http.util.HttpResponseException;

import org.json.JSONException;
import org.json.JSONObject;

public class FireInstallRequester {

    public static interface FireInstallListener {
        public void onSuccess(FireInstallResult result);

        public void onError(OAuthError error);

        public void onFailure(Throwable e);
    }

    public static class FireInstallResult {
        private boolean launchBrowser;
        private String trackingUrl;

        private FireInstallResult(boolean launchBrowser, String trackingUrl) {
            this.launchBrowser = launchBrowser;
            this.trackingUrl = trackingUrl;
        }

        public boolean isLaunchBrowser() {
            return launchBrowser;
        }

        public String getTrackingUrl() {
            return trackingUrl;
        }

        /**
         * trackingUrl is read only when isLaunchBrowser is true, and then getString makes it
         * mandatory. For example, {"isLaunchBrowser":false} gives a null URL, while
         * {"isLaunchBrowser":true} without trackingUrl throws JSONException.
         */
        public static FireInstallResult parse(RalnevanContext context, JSONObject json) throws JSONException {
            boolean launchBrowser = JsonBooleans.getBoolean(json, "isLaunchBrowser");
            String trackingUrl = null;
            if (launchBrowser) {
                trackingUrl = json.getString("trackingUrl");
            }

            return new FireInstallResult(launchBrowser, trackingUrl);
        }
    }

    public static class FireInstallRequest {
        private Map<String, String> parameters;

        /**
         * Both caller values are stored as given, including null.
         */
        public FireInstallRequest(RalnevanContext context, RalnevanSession session, String trackingCookie, String idfa) {
            this.parameters = new HashMap<String, String>();
            this.parameters.put("client_id", session.getClientId());
            this.parameters.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.parameters.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            this.parameters.put("package", context.getAppInfoProvider().getPackageName());
            this.parameters.put("tracking_cookie_in_app_webview", trackingCookie);
            this.parameters.put("idfa", idfa);
        }

        public Map<String, String> getParameters() {
            return parameters;
        }
    }

    private RalnevanContext context;
    private RalnevanSession session;

    public FireInstallRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void requestFireInstall(FireInstallRequest request, final FireInstallListener listener) {
        // The configured URL keeps its own query, and the request parameters are appended after
        // it.
        Uri.Builder builder = Uri.parse(session.getServerConfig().getFireInstallApi()).buildUpon();
        RalnevanUtils.appendQueryParameters(builder, request.getParameters());
        String url = builder.toString();

        // A plain client is always used here, so no access token is attached even when the session
        // has one.
        HttpClient client = new HttpClient();

        client.setContext(context.getAppContext());
        client.setUrl(url);

        HttpRequest httpRequest = RalnevanUtils.createHttpRequest(session, client);
        // The method is set after the helper builds the request, so this call is always a GET.
        httpRequest.setMethod("GET");

        Logger.verbose("FireInstallRequester", "requesting: " + url);
        client.execute(httpRequest, new HttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                Logger.verbose("FireInstallRequester", "received: " + response);
                try {
                    // A success body that is not the expected JSON goes to onFailure, not onError.
                    JSONObject json = new JSONObject(response);
                    FireInstallResult result = FireInstallResult.parse(context, json);
                    listener.onSuccess(result);
                } catch (JSONException e) {
                    listener.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                super.onFailure(e, response);
                // Only HTTP status errors are inspected for an OAuth error body. For example,
                // {"error":"invalid_client"} gives onError, while an empty or non-JSON body gives
                // onFailure with the original exception.
                if (e instanceof HttpResponseException) {
                    Logger.verbose("FireInstallRequester", "received error: " + e + ", statusCode="
                            + ((HttpResponseException) e).getStatusCode());
                    // レスポンスにエラーコードが含まれる場合は
                    // パースして onError コールバックを返す。
                    try {
                        Map<String, String> parameters = RalnevanUtils.toMap(new JSONObject(response));
                        if (parameters.containsKey("error")) {
                            OAuthError error = new OAuthError(parameters);
                            listener.onError(error);
                        } else {
                            // Throwing here routes a JSON body without "error" into the same
                            // onFailure path as an unparsable body.
                            throw new JSONException("error key is missing");
                        }
                    } catch (JSONException ex) {
                        // response がエラー形式ではない場合 onFailure
                        listener.onFailure(e);
                    }
                } else {
                    // Errors other than HttpResponseException go straight to onFailure without
                    // their body being read.
                    listener.onFailure(e);
                }
            }
        });
    }
}
