/*
 * Runs logout inside a WebView dialog over the given activity. It loads the server's logout URL
 * with the request parameters appended and watches each navigation for the client's
 * "/logout_response_callback" URI. When that URI appears, its query becomes a LogoutResult or an
 * OAuthError. If the user cancels the dialog, a "user_canceled" OAuthError is reported instead.
 * LogoutRequest and LogoutResult wrap the parameter maps on either side.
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

public class LogoutRequester {

    private RalnevanContext context;
    private RalnevanSession session;

    public LogoutRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void requestLogout(final Activity activity, LogoutRequest request,
            final LogoutCallback callback) {
        // A dialog cannot be shown on a finishing activity, so the request fails at once with
        // IllegalStateException and no dialog is built.
        if (activity.isFinishing()) {
            Logger.error("LogoutRequester", "Failed to show a dialog because activity is finishing");
            callback.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        Uri.Builder uri = Uri.parse(session.getServerConfig().getLogout()).buildUpon();
        // The request parameters are appended to the logout URL as query parameters.
        RalnevanUtils.appendQueryParameters(uri, request.getParameters());

        final WidgetDialog dialog = new WidgetDialog(activity, this.context);
        dialog.clearHistory();

        dialog.setUserAgent(session.getUserAgent());
        // Cancelling the dialog, for example with the back key, produces an error map with the
        // same "error" and "error_description" keys the server returns, so callers handle both
        // through onOAuthError.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                JSONObject errorJson = new JSONObject();
                try {
                    errorJson.put("error", "user_canceled");
                    errorJson.put("error_description", "canceled");
                } catch (JSONException ex) {
                    Logger.error("LogoutRequester", "Failed to create cancel error response", ex);
                }
                OAuthError error = new OAuthError(RalnevanUtils.toMap(errorJson));
                callback.onOAuthError(error);
            }
        });
        dialog.loadUrlWithListener(uri.toString(), new JpWebViewClient.NoOpListener() {
            // Returning true stops the WebView from loading the callback URI. Every other URL
            // returns false and loads normally inside the dialog.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri result = Uri.parse(url);
                if (RalnevanUtils.isClientUri(session.getClientId(), result)
                        && "/logout_response_callback".equals(result.getPath())) {
                    // dismiss() does not fire the OnCancelListener, so a completed logout is not
                    // also reported as user_canceled.
                    dialog.dismiss();
                    // Only the query is read here; fragment parameters on the callback URI are
                    // ignored.
                    Map<String, String> responseParams = RalnevanUtils.parseQuery(result.getEncodedQuery());
                    if (responseParams.containsKey("error")) {
                        OAuthError error = new OAuthError(responseParams);
                        callback.onOAuthError(error);
                    } else {
                        LogoutResult logoutResult = LogoutResult.parse(responseParams);
                        callback.onSuccess(logoutResult);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        dialog.show();
    }

    public interface LogoutCallback {

        public void onSuccess(LogoutResult result);

        public void onOAuthError(OAuthError error);

        /**
         * Receives the IllegalStateException raised when the activity is already finishing.
         */
        public void onFailure(Exception error);
    }

    public static class LogoutRequest {

        private Map<String, String> parameters;

        /**
         * Copies the caller's map, then forces the SDK name, SDK version and package name, and
         * drops client_origin_uri. Unlike the authorization request, it adds no prompt or use_vc.
         */
        private LogoutRequest(RalnevanContext context, Map<String, String> parameters) {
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

        public static LogoutRequest fromJson(RalnevanContext context, JSONObject json) {
            Map<String, String> parameters = RalnevanUtils.toMap(json);
            return new LogoutRequest(context, parameters);
        }
    }

    public static class LogoutResult {

        private Map<String, String> parameters;

        private LogoutResult(Map<String, String> parameters) {
            this.parameters = new HashMap<String, String>(parameters);
        }

        public Map<String, String> getParameters() {
            return Collections.unmodifiableMap(parameters);
        }

        /**
         * Stores every callback query parameter as given and extracts no named fields.
         */
        public static LogoutResult parse(Map<String, String> responseParams) {
            return new LogoutResult(responseParams);
        }
    }
}
