/*
 * Bridge handler that reads the url entry from the JSON content and asks the context to open it in
 * an external browser from the hosting activity; no result is sent to the callback.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import android.app.Activity;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import java.util.Map;

import org.json.JSONObject;

public class OpenUrlInBrowserHandler extends SessionBridgeHandler {

    @Override
    public void handle(JSBridgingWebView view, JSONObject content, BridgeCallback callback) {
        super.handle(view, content, callback);

        // Only the url key is read from the flattened map; other entries in the content are
        // ignored.
        Map<String, String> params = RalnevanUtils.toMap(content);
        Uri uri = Uri.parse(params.get("url"));
        this.openUrlInBrowser(uri);
    }

    private void openUrlInBrowser(Uri uri) {
        Activity activity = (Activity) this.getWebView().getContext();
        // When the activity is finishing, an error is logged and nothing is opened, so no browser
        // is launched from an activity that is closing.
        if (activity.isFinishing()) {
            Logger.error("UIOpenURLInBrowser", "Failed to open url because activity is finishing");
            return;
        }
        this.getRalnevanContext().openInBrowser(activity, uri);
    }
}
