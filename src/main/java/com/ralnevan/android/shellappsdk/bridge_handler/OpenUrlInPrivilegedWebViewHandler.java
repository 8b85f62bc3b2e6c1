/*
 * Bridge handler that opens the url from the JSON content in a new widget dialog over the calling
 * web view's activity, using the current session's user agent. Nothing is sent back through the
 * callback.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.Map;

import org.json.JSONObject;

public class OpenUrlInPrivilegedWebViewHandler extends SessionBridgeHandler {

    @Override
    public void handle(JSBridgingWebView view, JSONObject content, BridgeCallback callback) {
        super.handle(view, content, callback);

        Map<String, String> params = RalnevanUtils.toMap(content);
        Uri uri = Uri.parse(params.get("url"));
        this.openInPrivilegedWebView(view, uri);
    }

    private void openInPrivilegedWebView(JSBridgingWebView fromView, Uri uri) {
        Activity activity = (Activity) fromView.getContext();
        // A dialog cannot be shown on a finishing activity, so the request is logged and dropped
        // instead.
        if (activity.isFinishing()) {
            Logger.error("UIOpenURLInPrivilegedWebView", "Failed to open url because activity is finishing");
            return;
        }
        WidgetDialog dialog = new WidgetDialog(activity, fromView.getRalnevanContext());
        // History is cleared and the session's user agent set before loadUrl, so the first page
        // request already carries that agent and the dialog starts with no back history.
        dialog.clearHistory();
        RalnevanSession session = this.getSession();
        dialog.setUserAgent(session.getUserAgent());
        dialog.loadUrl(uri.toString());
        dialog.show();
    }
}
