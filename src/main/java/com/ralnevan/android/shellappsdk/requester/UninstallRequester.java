/*
 * Runs uninstall inside a WebView dialog over the given activity. It loads the server's uninstall
 * URL with the request parameters appended and watches each navigation for the client's
 * "/uninstall_response_callback" URI. When that URI appears, its query becomes an UninstallResult
 * or an OAuthError. If the user cancels the dialog, a "user_canceled" OAuthError is reported
 * instead. UninstallRequest and UninstallResult wrap the parameter maps on either side.
 */
package com.ralnevan.android.shellappsdk.requester;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.widget.JpWebViewClient;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UninstallRequester {

    private RalnevanContext context;
    private RalnevanSession session;

    public UninstallRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void requestUninstall(final Activity activity, UninstallRequest params, final UninstallCallback callback) {
        // A dialog cannot be shown on a finishing activity, so the request fails at once through
        // onFailure and nothing is loaded.
        if (activity.isFinishing()) {
            Logger.error("UninstallRequester", "Failed to show a dialog because activity is finishing");
            callback.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        Uri.Builder uri = Uri.parse(session.getServerConfig().getUninstall()).buildUpon();
        // The request parameters are appended to the uninstall URL as query parameters.
        RalnevanUtils.appendQueryParameters(uri, params.getParameters());

        final WidgetDialog dialog = new WidgetDialog(activity, this.context);

        dialog.setUserAgent(session.getUserAgent());
        // Cancelling the dialog produces the same "error" and "error_description" shape the server
        // returns, so both arrive through onOAuthError.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                JSONObject errorJson = new JSONObject();
                try {
                    errorJson.put("error", "user_canceled");
                    errorJson.put("error_description", "canceled");
                } catch (JSONException ex) {
                    Logger.error("UninstallRequester", "Failed to create cancel error response", ex);
                }
                OAuthError error = new OAuthError(RalnevanUtils.toMap(errorJson));
                callback.onOAuthError(error);
            }
        });
        dialog.loadUrlWithListener(uri.toString(), new JpWebViewClient.NoOpListener() {

            // Only a URL that passes the client-URI check and has exactly the
            // "/uninstall_response_callback" path is intercepted, by returning true. Other URLs
            // return false and load normally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri result = Uri.parse(url);
                if (RalnevanUtils.isClientUri(session.getClientId(), result)
                        && "/uninstall_response_callback".equals(result.getPath())) {
                    // dismiss() does not trigger the OnCancelListener, so a finished uninstall is
                    // not also reported as cancelled.
                    dialog.dismiss();
                    // Only the callback's query is parsed; any fragment is ignored.
                    Map<String, String> responseParams = RalnevanUtils.parseQuery(result.getEncodedQuery());
                    if (responseParams.containsKey("error")) {
                        OAuthError error = new OAuthError(responseParams);
                        callback.onOAuthError(error);
                    } else {
                        UninstallResult uninstallResult = UninstallResult.parse(responseParams);
                        callback.onSuccess(uninstallResult);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        dialog.show();
    }

    public interface UninstallCallback {

        public void onSuccess(UninstallResult result);

        public void onOAuthError(OAuthError error);

        public void onFailure(Exception error);
    }

    public static class UninstallRequest {

        private Map<String, String> parameters;

        /**
         * Copies the caller's map, then forces the SDK name, SDK version and package name, and
         * removes client_origin_uri.
         */
        private UninstallRequest(RalnevanContext context, Map<String, String> parameters) {
            this.parameters = new HashMap<String, String>(parameters);
            this.parameters.put("sdk_name", "ralnevan-shellapp-sdk-android");
            this.parameters.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            this.parameters.put("package", context.getAppInfoProvider().getPackageName());
            this.parameters.remove("client_origin_uri");
        }

        /**
         * Returns the live map, not a copy.
         */
        public Map<String, String> getParameters() {
            return parameters;
        }

        public static UninstallRequest fromJson(RalnevanContext context, JSONObject json) {
            Map<String, String> parameters = RalnevanUtils.toMap(json);
            return new UninstallRequest(context, parameters);
        }
    }

    public static class UninstallResult {

        private Map<String, String> parameters;

        private UninstallResult(Map<String, String> parameters) {
            this.parameters = new HashMap<String, String>(parameters);
        }

        public Map<String, String> getParameters() {
            return Collections.unmodifiableMap(parameters);
        }

        /**
         * Keeps every callback query parameter unchanged and extracts no named fields.
         */
        public static UninstallResult parse(Map<String, String> responseParams) {
            return new UninstallResult(responseParams);
        }
    }
}
