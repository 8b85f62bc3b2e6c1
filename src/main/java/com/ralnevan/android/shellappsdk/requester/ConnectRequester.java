/*
 * Opens the server's authorize page inside an in-app WidgetDialog and reports the authorization
 * outcome to a ConnectListener. ConnectRequest merges caller JSON parameters with fixed SDK,
 * package and prompt values, which are appended to the configured authorize URL. The dialog's
 * WebView client watches each navigation for the client's "/authorization_response_callback" URI.
 * On that URI it dismisses the dialog and turns the query into either an OAuthError or a
 * ConnectResult. Cancelling the dialog is reported as a "user_canceled" OAuthError. The activity
 * must not be finishing, because the dialog is attached to it.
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

/**
 * Connect のダイアログを開く Requester
 */
public class ConnectRequester {

    /**
     * ConnectRequester のリクエスト結果を受け取るリスナ
     */
    public static interface ConnectListener {
        public void onSuccess(ConnectResult response);

        public void onError(OAuthError error);

        public void onFailure(Throwable error);
    }

    /**
     * Holds the callback query parameters plus the code, token and session-state values read from
     * them. Absent keys stay null.
     */
    public static class ConnectResult  {
        private String code;
        private String idToken;
        private String accessToken;
        private String sessionState;
        private Map<String, String> parameters;

        private ConnectResult(Map<String, String> parameters, String code, String idToken,
                String accessToken, String sessionState) {
            // Copied so that later changes to the parsed query map do not affect this result.
            this.parameters = new HashMap<String, String>(parameters);
            this.code = code;
            this.idToken = idToken;
            this.accessToken = accessToken;
            this.sessionState = sessionState;
        }

        public Map<String, String> getParameters() {
            // Returns a read-only view of the copied parameters.
            return Collections.unmodifiableMap(parameters);
        }

        public String getAccessToken() {
            return accessToken;
        }

        public String getSessionState() {
            return sessionState;
        }

        public static ConnectResult fromMap(Map<String, String> parameters) {
            String code = parameters.get("code");
            String idToken = parameters.get("id_token");
            String accessToken = parameters.get("access_token");
            String sessionState = parameters.get("session_state");
            return new ConnectResult(parameters, code, idToken, accessToken, sessionState);
        }
    }

    public static class ConnectRequest {
        private Map<String, String> parameters;

        private ConnectRequest(RalnevanContext context, Map<String, String> parameters) {
            // The fixed keys overwrite same-named caller values, and client_origin_uri is always
            // dropped before the URL is built.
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
         * Unlike AuthorizationRequest.create, no session_token_kid is added here.
         */
        public static ConnectRequest create(RalnevanContext context, JSONObject params) {
            Map<String, String> queryParameters = RalnevanUtils.toMap(params);
            return new ConnectRequest(context, queryParameters);
        }
    }

    private RalnevanContext context;
    private RalnevanSession session;

    public ConnectRequester(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void openConnectDialog(Activity activity, ConnectRequest request,
            final ConnectListener listener) {

        // Returns before any dialog is created, so the listener gets onFailure and nothing is
        // shown.
        if (activity.isFinishing()) {
            Logger.error("ConnectRequester", "Failed to show a dialog because activity is finishing");
            listener.onFailure(new IllegalStateException("Activity is finishing"));
            return;
        }

        final Uri.Builder builder = Uri.parse(session.getServerConfig().getAuthorize()).buildUpon();
        RalnevanUtils.appendQueryParameters(builder, request.getParameters());

        final WidgetDialog dialog = new WidgetDialog(activity, context);
        dialog.clearHistory();
        dialog.setUserAgent(session.getUserAgent());
        // Fires when the user cancels the dialog, for example with the back button.
        // Dialog.dismiss() does not trigger an OnCancelListener, so the callback path below does
        // not also report a cancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                JSONObject data = new JSONObject();
                try {
                    data.put("error", "user_canceled");
                    data.put("error_description", "canceled");
                } catch (JSONException e) {
                    Logger.error("ConnectRequester", "Failed to create cancel error response", e);
                }

                OAuthError error = new OAuthError(RalnevanUtils.toMap(data));
                listener.onError(error);
            }
        });

        dialog.loadUrlWithListener(builder.toString(), new JpWebViewClient.NoOpListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL counts as the callback only when it is a client URI for this session's
                // client id and its path matches exactly. Other URLs load normally.
                Uri uri = Uri.parse(url);
                boolean isCallback = RalnevanUtils.isClientUri(session.getClientId(), uri)
                        && "/authorization_response_callback".equals(uri.getPath());
                if (isCallback) {
                    // The dialog is dismissed before the listener runs, so the listener sees a
                    // closed dialog.
                    dialog.dismiss();

                    Map<String, String> parameters = RalnevanUtils.parseQuery(uri.getEncodedQuery());

                    // Only the presence of "error" decides between onError and onSuccess.
                    if (parameters.containsKey("error")) {
                        OAuthError error = new OAuthError(parameters);
                        listener.onError(error);
                    }
                    else {
                        ConnectResult result = ConnectResult.fromMap(parameters);
                        listener.onSuccess(result);
                    }
                }
                // Returning true stops the WebView from loading the callback URL itself, while
                // false lets ordinary pages load.
                return isCallback;
            }
        });

        // Shown last, after the user agent, cancel listener and URL listener are all set.
        dialog.show();
    }
 }
