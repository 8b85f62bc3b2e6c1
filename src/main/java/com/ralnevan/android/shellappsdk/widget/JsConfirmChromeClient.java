/*
 * Replaces the WebView's JavaScript confirm() with a native AlertDialog whose OK and Cancel
 * buttons settle the JsResult, provided the WebView's context is an Activity that is not
 * finishing; otherwise it returns false and leaves the prompt to the WebView's default handling.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebChromeClient;

/**
 * WebChromeClient that shows JavaScript confirm() prompts as native OK/Cancel dialogs.
 */
public class JsConfirmChromeClient extends RalnevanWebChromeClient  {

    private static final String TAG = "BaseWebChromeClient";

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        Logger.debug(TAG, "Handling onJsConfirm(" + url + ", " + message + ")");

        Activity activity = null;
        try {
            activity = (Activity) view.getContext();
        } catch (ClassCastException e) {
            Logger.info(TAG, "Cannot create custom JsConfirm dialog.", e);
        }

        // A context that is not an Activity, or a finishing Activity, skips the dialog and falls
        // through to return false.
        if (activity != null && !activity.isFinishing()) {
            // The dialog is not cancelable, so the back key cannot close it without a button
            // settling the JsResult.
            new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setCancelable(false)
                .create()
                .show();

            // True tells the WebView that this client will settle the result itself.
            return true;
        }

        Logger.error(TAG, "Failed to show a dialog");
        return false;
    }
}
