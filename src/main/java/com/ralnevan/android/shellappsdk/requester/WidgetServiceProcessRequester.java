/*
 * Shows a web dialog that runs a server-side widget service and returns its outcome as a success,
 * an error or a failure. The "service" parameter picks the flow. For "user_upgrade", it loads the
 * user-upgrade page and watches WebView navigation for a callback URL on the client's URI. Any
 * other service loads that service's widget endpoint and waits for a JavaScript bridge event. Both
 * flows dismiss the dialog and pass a JSON payload to the callback, while cancelling the dialog
 * reports a user_canceled error instead.
 */
package com.ralnevan.android.shellappsdk.requester;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridge;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeCallback;
import com.ralnevan.android.shellappsdk.webkit.JSBridgeResponse;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.widget.JpWebViewClient;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetServiceProcessRequester {

    private RalnevanContext context;
    private RalnevanSession session;

    public WidgetServiceProcessRequester(RalnevanContext aContext, RalnevanSession aSession) {
        this.context = aContext;
        this.session = aSession;

    }

    public void show(final Activity activity, final WidgetServiceParams widgetParams, final WidgetServiceCallback callback) {
        // Checked before any dialog is built; this is the only path in show that reaches
        // onFailure.
        if (activity.isFinishing()) {
            Logger.error("WidgetServiceProcessRequester", "Failed to show a dialog because activity is finishing");
            callback.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        final WidgetDialog dialog = new WidgetDialog(activity, this.context);
        dialog.clearHistory();
        dialog.setUserAgent(this.session.getUserAgent());
        // Cancelling yields {"extra":{"error":"user_canceled","error_description":"canceled"}},
        // with the error nested under "extra", unlike the other error paths where it sits at the
        // top level.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                JSONObject extra = new JSONObject();
                JSONObject json = new JSONObject();
                try {
                    extra.put("error", "user_canceled");
                    extra.put("error_description", "canceled");
                    json.put("extra", extra);
                } catch (JSONException e) {
                    Logger.warn("WidgetServiceProcessRequester", "Failed to create cancel error response", e);
                }
                WidgetServiceError error = WidgetServiceError.of(json);
                callback.onError(error);
            }
        });
        Map<String, String> params = widgetParams.getParams();
        // Chooses the flow below; buildUrl drops it from the query, so the server sees it only
        // through which URL is loaded.
        String service = params.get("service");
        ServerConfig serverConfig = this.session.getServerConfig();

        if (service.equals("user_upgrade")) {
            Logger.debug("WidgetServiceProcessRequester", "service is user_upgrade, so access to ralnevan connect (not widget)");
            Uri url = Uri.parse(serverConfig.getUserUpgrade());
            dialog.loadUrlWithListener(buildUrl(url.buildUpon(), params), new JpWebViewClient.NoOpListener() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Uri uri = Uri.parse(url);
                    // Only navigation to the client's own URI with this exact path is handled;
                    // returning false for any other URL lets the WebView load it normally.
                    if (RalnevanUtils.isClientUri(session.getClientId(), uri) &&
                            "/user_upgrade_response_callback".equals(uri.getPath())) {

                        // intercept CustomCallback and transfer the client that it is completed.
                        dialog.dismiss();
                        // The dialog was dismissed rather than cancelled; on an Android Dialog
                        // only cancel fires the OnCancelListener, so this result is not also
                        // reported as user_canceled.
                        Logger.debug("WidgetServiceProcessRequester", "got response via Custom URI, path = " + uri.toString());

                        String query = uri.getEncodedQuery();
                        Map<String, String> params = RalnevanUtils.parseQuery(query);
                        Logger.debug("WidgetServiceProcessRequester", "response params = " + params.toString());
                        // The query's own keys decide the outcome: any "error" key makes a
                        // WidgetServiceError, otherwise all the pairs become the success JSON.
                        if (params.containsKey("error")) {
                            WidgetServiceError error = new WidgetServiceError(RalnevanUtils.toJsonObject(params));
                            callback.onError(error);
                        }
                        else {
                            WidgetServiceResult result = new WidgetServiceResult(RalnevanUtils.toJsonObject(params));
                            callback.onSuccess(result);
                        }
                        // Returning true tells the WebView the callback URL was handled, so the
                        // custom URI is not loaded.
                        return true;

                    }
                    return false;
                }

            });
        }
        else {
            Uri url = Uri.parse(serverConfig.getWidgetEndpointUrl(service));
            final JSBridge bridge = ((JSBridgingWebView) dialog.getWebView()).getJSBridge();
            // Subscribed before loadUrl so that an event sent while the page loads is not missed;
            // the event data is wrapped unchanged as error or result.
            bridge.subscribe("ralnevan.ui.invokeWidgetServiceCallback", new JSBridgeCallback() {
                @Override
                public void handleMessage(String eventName, JSONObject data,
                        JSBridgeResponse response) {

                    if (data.has("error")) {
                        WidgetServiceError error = WidgetServiceError.of(data);
                        callback.onError(error);
                    }
                    else {
                        WidgetServiceResult result = WidgetServiceResult.of(data);
                        callback.onSuccess(result);
                    }
                    // Unsubscribing after the first event stops later messages with this name from
                    // reaching the callback.
                    bridge.unsubscribe("ralnevan.ui.invokeWidgetServiceCallback");
                    dialog.dismiss();
                }
            });
            dialog.loadUrl(buildUrl(url.buildUpon(), params));
        }
        dialog.show();
    }

    private String buildUrl(Uri.Builder builder, Map<String, String> params) {

        // Works on a copy so the caller's map keeps its service entry, which the check below still
        // reads. E.g. {"service":"user_upgrade","a":"1"} gives a, sdk_name, sdk_version and
        // package, while other services get the same without package. HashMap gives the query
        // parameters no fixed order.
        Map<String, String> queryParams = new HashMap<String, String>(params);
        queryParams.remove("service");
        queryParams.put("sdk_name", "ralnevan-shellapp-sdk-android");
        queryParams.put("sdk_version", UserAgentConfig.getInstance().getVersion());

        if (params.get("service").equals("user_upgrade")) {
            queryParams.put("package", this.context.getAppInfoProvider().getPackageName());
        }
        RalnevanUtils.appendQueryParameters(builder, queryParams);
        return builder.toString();
    }

    public static interface WidgetServiceCallback {
        public void onSuccess(WidgetServiceResult result);

        public void onError(WidgetServiceError error);

        public void onFailure(Exception exception);
    }

    /**
     * Result and error keep the JSON object they are given without copying, so getJson returns
     * that same instance.
     */
    public static class WidgetServiceResult {
        private JSONObject json;
        private WidgetServiceResult(JSONObject aJson) {
            this.json = aJson;
        }

        public JSONObject getJson() {
            return this.json;
        }

        public static WidgetServiceResult of(JSONObject aJson) {
            return new WidgetServiceResult(aJson);
        }
    }

    public static class WidgetServiceError {
        private JSONObject json;

        private WidgetServiceError(JSONObject aJson) {
            this.json = aJson;
        }

        public JSONObject getJson() {
            return this.json;
        }

        public static WidgetServiceError of(JSONObject aJson) {
            return new WidgetServiceError(aJson);
        }
    }

    public static class WidgetServiceParams {
        private Map<String, String> params;

        private WidgetServiceParams(RalnevanContext context, Map<String, String> aParams) {
            // The map is a copy of the input with the SDK name and version added and
            // client_origin_uri removed, so a value sent for that key never reaches buildUrl.
            this.params = new HashMap<String, String>(aParams);
            this.params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.params.put("sdk_version", UserAgentConfig.getInstance().getVersion());

            /* purge client_origin_uri */
            this.params.remove("client_origin_uri");
        }

        public Map<String, String> getParams() {
            return this.params;
        }

        public static WidgetServiceParams parse(RalnevanContext context, JSONObject jsonObject) {
            Map<String, String> params = RalnevanUtils.toMap(jsonObject);
            return new WidgetServiceParams(context, params);
        }
    }

}
