/*
 * Full-screen dialog that hosts a DashboardView and connects its WebView to a WidgetWebViewClient
 * and a JsConfirmChromeClient. The constructor sets the owner activity before building the views,
 * because initWebView reads it. The client's listener maps load start and end to the progress
 * indicator, page finish to the back button state, and close requests and the back-to-game button
 * to cancel(). URL loads are passed to the client, and key events reach the content view first.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.Logger;

/**
 * this dialog contains web view components and controls the event handling of jp widget.
 */
public class WidgetDialog extends Dialog {
    private DashboardView contentView;
    private WidgetWebViewClient webViewClient;
    private JsConfirmChromeClient chromeClient;
    private RalnevanContext ralnevanContext;

    @SuppressWarnings("unused")
    private boolean needsRefresh;

    public WidgetDialog(Activity activity, RalnevanContext ralnevanContext) {
        super(activity, DashboardView.getDialogTheme(activity));
        // Must come before initWebView, which returns without building anything when no owner
        // activity is set, leaving contentView and webViewClient null.
        this.setOwnerActivity(activity);
        this.ralnevanContext = ralnevanContext;
        initWebView();
        setupWindow();
    }

    /**
     * Loads a URL into the web view
     * 
     * @param url
     */
    public void loadUrl(String url) {
        loadUrlWithListener(url, null);
    }

    public void loadUrlWithListener(String url,
            final BaseWebViewClient.WebViewEventListener listener) {
        // The client checks the URL and posts the load to the UI thread, so the page is not loaded
        // yet when this returns.
        webViewClient.loadUrlWithListener(url, listener);
        needsRefresh = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the dialog do not close it; it closes through back-to-game, the client's
        // closeWindow, or key events the content view leaves unhandled.
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * Initialize WebView
     */
    private void initWebView() {
        Activity ownerActivity = getOwnerActivity();
        if (ownerActivity == null) {
            Logger.error(TAG,
                    "Failed to initialize WidgetDialog due to an internal error.");
            return;
        }
        contentView = new DashboardView(ownerActivity);
        contentView.setOnBackToGameClickedListener(new DashboardView.OnBackToGameClickedListener() {
            @Override
            public void onBackToGameClicked(DashboardView view) {
                // Cancelling rather than dismissing lets any cancel listener set on this dialog
                // run.
                cancel();
            }
        });

        // The listener is the only link from the client back to this dialog; it drives the
        // progress indicator and the back button.
        webViewClient = new WidgetWebViewClient(contentView.getWebView(), this.ralnevanContext,
                new WidgetWebViewClient.WidgetWebViewListener() {

                    @Override
                    public void setLoading(boolean loading) {
                        needsRefresh = true;
                    }

                    @Override
                    public void closeWindow() {
                        cancel();
                    }

                    @Override
                    public void onLoadingStarted() {
                        contentView.showProgress();
                    }

                    @Override
                    public void onLoadingFinished() {
                        contentView.hideProgress();
                    }

                    @Override
                    public Activity getActivity() {
                        return getOwnerActivity();
                    }

                    @Override
                    public void showErrorPage(WebView view) {
                    }

                    @Override
                    public void setBackEnabled(boolean enabled) {
                        // Checked because the client may report finishes while the view is being
                        // torn down.
                        if (contentView != null) {
                            contentView.setBackButtonEnabled(enabled);
                        }
                    }
                });
        // Both clients are attached before setContentView, so the first load already goes through
        // them.
        contentView.getWebView().setWebViewClient(webViewClient);
        chromeClient = new JsConfirmChromeClient();
        contentView.getWebView().setWebChromeClient(chromeClient);
        Logger.debug(TAG, "mwebviewclient init");

        this.setContentView(contentView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void clearHistory() {
        contentView.getWebView().clearHistory();
    }

    /**
     * While the dialog shows, the content view gets each key event first; only events it leaves
     * unhandled reach Dialog's own handling, where back cancels the dialog.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (isShowing()) {
            handled = contentView.dispatchKeyEvent(event);
        }
        if (!handled) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * Sets the user agent to use in the WebView
     * 
     * @param agent
     *            The string to set as the user agent
     */
    public void setUserAgent(String agent) {
        contentView.getWebView().getSettings().setUserAgentString(agent);
    }

    public WebView getWebView()
    {
        return contentView.getWebView();
    }

    private void setupWindow() {
    }

    private static final String TAG = "WidgetDialog";
}
