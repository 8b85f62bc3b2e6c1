package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

public class WidgetWebViewClient extends JpWebViewClient {

    /**
     * Must be non-null; onPageFinished, onReceivedError and handleMailtoLink call it without
     * checking, while the two hooks check.
     */
    protected WidgetWebViewListener widgetListener;

    /**
     * Listener to relay the loading state of the webview to the dialog view.
     */
    public interface WidgetWebViewListener {
        /**
         * Event for setting the loading state
         * 
         * @param isLoading
         *            true if the page is being loaded, false otherwise.
         */
        void setLoading(boolean isLoading);

        /**
         * Close the enclosing window.
         */
        void closeWindow();

        void showErrorPage(WebView staticView);

        /**
         * Event for onPageStarted.
         */
        void onLoadingStarted();

        /**
         * Event for onPageFinished
         */
        void onLoadingFinished();

        Activity getActivity();

        void setBackEnabled(boolean enabled);
    }

    public WidgetWebViewClient(WebView webView, RalnevanContext context,
            WidgetWebViewListener widgetListener) {
        super(webView, context);
        this.widgetListener = widgetListener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Logger.verbose(TAG, "onPageStarted=" + url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Runs the base class first, so the listener and onPageEndHook have already fired before
        // loading is marked off.
        super.onPageFinished(webView, url);

        Logger.verbose(TAG, "onPageFinished(" + url + ")");

        widgetListener.setLoading(false);
        // Back is enabled only when the view has history to go back to.
        widgetListener.setBackEnabled(webView.canGoBack());
    }
    
    @Override
    protected void handleNgcoreCommand(WebView view, String url, Bundle extra)
            throws SDKException {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return;
        }
        if (uri.getPath() == null) {
            return;
        }
        String path = uri.getPath();

        Logger.verbose(TAG, "handleNgcoreCommand(" + url + "): " + path);
        if (path.equals("/dismiss_window")) {
            // The window is closed before any sdk_out link is opened, so it stays closed even if
            // no app can open that link.
            widgetListener.closeWindow();
            String fragment = uri.getEncodedFragment();
            if (fragment != null) {
                HashMap<String, String> query = this.parseQuery(fragment);
                Iterator<String> it = query.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    if ("sdk_out".equals(key)) {
                        Uri uri2 = Uri.parse(query.get(key));
                        if (uri2 == null) {
                            Logger.warn(TAG, "Illegal url received as ad url:" + query.get(key));
                            return;
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW, uri2);
                        try {
                            // A missing handler is only logged.
                            view.getContext().startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Logger.warn(TAG, "No activity for " + uri2, e);
                        }
                    }

                }
            }
        }else {
            super.handleNgcoreCommand(view, url, extra);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The base class has already told the stored listener and run the end hook before the
        // widget listener is asked for an error page.
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.error(TAG, "onReceivedError" + errorCode + ":" + description);
        Logger.verbose(TAG, " in " + failingUrl);

        this.widgetListener.showErrorPage(view);
    }

    @Override
    protected void handleMailtoLink(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        try {
            // Started from the listener's activity instead of the WebView's context; if no mail
            // app exists the failure is only logged.
            this.widgetListener.getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG, "No activity for " + url, e);
        }
    }

    @Override
    protected void onPageStartHook() {
        // Shows loading progress through the listener; the null check covers a client built
        // without a listener.
        if (widgetListener != null) widgetListener.onLoadingStarted();
    }

    @Override
    protected void onPageEndHook() {
        if (widgetListener != null) widgetListener.onLoadingFinished();
    }

    private static final String TAG = "WidgetWebViewClient";
}
