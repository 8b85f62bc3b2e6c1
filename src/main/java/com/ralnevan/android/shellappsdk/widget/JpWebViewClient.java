package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.util.StringResources;
import com.ralnevan.android.shellappsdk.util.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * this web view client is basically for users who lives in jp.
 * 
 */
abstract public class JpWebViewClient extends BaseWebViewClient {
    /**
     * The view this client was built for; it supplies the Context and is the view named in the
     * error reports below, even when a callback passes its own view.
     */
    private WebView webView;
    private RalnevanContext context;
    /**
     * Replaced on every accepted load by loadUrlWithListener, so a later loadUrl, which passes
     * null, clears it and silences all relayed callbacks.
     */
    protected WebViewEventListener listener = null;
    // the origin of the first page the SDK loads: only its pages are given the account
    private String trustedOrigin;

    public JpWebViewClient(WebView webView, RalnevanContext context) {
        this.webView = webView;
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Logger.verbose(TAG, "webView.shouldOverrideUrlLoading=" + url);
        // control provided from listener overrules
        if (listener != null) {
            if (listener.shouldOverrideUrlLoading(webView, url)) {
                return true;
            }
        }
        if (url != null && url.startsWith("ngcore://")) {
            try {
                handleNgcoreUrl(webView, url);
            } catch (SDKException e) {
                Logger.warn(TAG, "Unexpected exception is found.", e);
            }
            Logger.verbose(TAG, "shouldOverrideUrlLoading return true `" + url);
            return true;
        }
        if (url.startsWith("mailto:")) {
            handleMailtoLink(url);
            return true;
        }
        else {
            Logger.verbose(TAG, "shouldOverrideUrlLoading delegate to super" + url);
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        Logger.verbose(TAG, "onPageStarted=" + url);
        // Returns before the listener's onPageStarted, onPageStartHook and the base class run, so
        // no start hook fires for such a URL.
        if (!UrlUtils.isNotFileUrl(url)) {
            // onReceivedError
            Logger.error(TAG, "Could not load the url:" + url);
            if (listener != null) {
                listener.onReceivedError(this.webView,
                        WebViewClient.ERROR_BAD_URL,
                        "Could not load the url via the SDK.",
                        url);
            }
            return;
        }
        if (listener != null) {
            listener.onPageStarted(webView, url, favicon);
        }
        onPageStartHook();
        super.onPageStarted(webView, url, favicon);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Logger.verbose(TAG, "onLoadResource=" + url);
        // Same check as in onPageStarted, applied to every subresource; a rejected resource skips
        // the base class.
        if (!UrlUtils.isNotFileUrl(url)) {
            // onReceivedError
            Logger.error(TAG, "Could not load the resource url:" + url);
            if (listener != null) {
                listener.onReceivedError(this.webView,
                        WebViewClient.ERROR_BAD_URL,
                        "Could not load the resource url via the SDK.",
                        url);
            }
            return;
        }
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.verbose(TAG, "onPageFinished.url=" + url);
        if (listener != null)
        {
            listener.onPageFinished(view, url);
        }
        super.onPageFinished(view, url);

        // Writes cookies the page set from memory to persistent storage, so they survive a restart
        // of the process.
        CookieSyncManager.getInstance().sync();

        // Runs last, after the listener and the base class have seen the finished page.
        onPageEndHook();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.error(TAG, "onReceivedError" + errorCode + ":" + description);
        Logger.verbose(TAG, " in " + failingUrl);

        if (listener != null)
        {
            listener.onReceivedError(view, errorCode, description, failingUrl);
        }

        // Failed loads also run the end hook, so anything the start hook opened is closed on the
        // error path as well.
        onPageEndHook();
    }

    /**
     * Show connection error popup to user.
     */
    protected void showConnectionError(final Activity activity) {
        showConnectionErrorDialog(activity, null, null);
    }

    /**
     * Builds the title and message from string resources looked up by name, adds errorExtra on a
     * new line when given, and shows a one-button confirm through the context's widget manager;
     * pressing OK calls retryCallback if one was passed and otherwise does nothing more.
     */
    void showConnectionErrorDialog(final Activity activity,
            String errorExtra,
            final RetryCallback retryCallback) {
        String title = activity.getString(StringResources
                .getStringId(activity, "ralnevan_sas_server_connection_error"));
        String message =
                activity.getString(StringResources.getStringId(activity,
                        "ralnevan_sas_please_check_your_internet_connection"));
        if (errorExtra != null) {
            message += "\n" + errorExtra;
        }

        context
                .getWidgetManager()
                .showConfirm(
                        activity,
                        title,
                        message,
                        activity.getString(StringResources.getStringId(activity, "ralnevan_sas_ok")),
                        new ConfirmDialogController.SingleConfirmListener() {
                            @Override
                            public void onConfirm() {
                                if (retryCallback != null) {
                                    retryCallback.onRetry();
                                }
                            }
                        });
    }

    /**
     * Loads a URL into the web view
     * 
     * @param url
     */
    public void loadUrl(String url) {
        loadUrlWithListener(url, null);
    }

    /**
     * A rejected URL is reported to the listener passed in, not the stored one, and leaves the
     * stored listener and origin unchanged.
     */
    public void loadUrlWithListener(String url, WebViewEventListener listener) {
        // prevent the user from loading non-http URL from framework
        if (!UrlUtils.isHttpUrl(url)) {
            String errorMessage = "Could not load the url via the SDK.";
            // onReceivedError
            Logger.error(TAG, "Could not load the url:" + url);
            if (listener != null) {
                listener.onReceivedError(this.webView, 
                        WebViewClient.ERROR_BAD_URL, errorMessage, url);
            }
            return;
        }
        // Set before the finishing check below, so even a load aborted there changes which
        // listener later callbacks reach.
        setListener(listener);
        if (trustedOrigin == null) {
            trustedOrigin = RalnevanUtils.getOrigin(Uri.parse(url));
        }

        // Requires a WebView created with an Activity context; any other context makes this cast
        // throw ClassCastException.
        final Activity activity = (Activity) webView.getContext();
        if (activity.isFinishing()) {
            Logger.error(TAG, "Activity is finishing");
            if (listener != null) {
                listener.onReceivedError(this.webView,
                        WebViewClient.ERROR_UNKNOWN, "Activity is finishing", url);
            }
            return;
        }

        try {
            Logger.verbose(TAG, "loadUrl.url=" + url);

            // loadUrl on UIThread.
            // note that result will be async delivered to listeners.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        } catch (Exception e) {
            // Only failures while posting reach here; the end hook closes the load and the
            // connection dialog is shown with no retry.
            Logger.warn(TAG, "loadUrl Error", e);
            onPageEndHook();
            showConnectionError(activity);
        }
    }

    /**
     * Start runs from onPageStarted for accepted URLs; end runs from onPageFinished,
     * onReceivedError and a failed post in loadUrlWithListener.
     */
    protected abstract void onPageStartHook();
    protected abstract void onPageEndHook();

    public void setListener(WebViewEventListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns false for every URL, so navigation follows the normal rules, and ignores all events.
     */
    public static class NoOpListener implements WebViewEventListener
    {
        @Override
        public void onPageFinished(WebView view, String url) {
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        }

    }

    /**
     * Called when the user presses OK in the connection error dialog.
     */
    public interface RetryCallback {
        void onRetry();
    }

    private static final String TAG = "JPWebViewClient";

    /**
     * Handles an ad-hoc URL command.
     * 
     * @param view
     *            web view to use if we need to execute javascript function.
     * @param url
     *            path to new external link
     * @throws SDKException
     *             If the command cannot be handled.
     */
    void handleNgcoreUrl(WebView view, String url) throws SDKException {
        handleNgcoreCommand(view, url, null);
    }

    /**
     * Picks the command by prefix of the whole URL, checked in this order; a URL matching none is
     * ignored. The extra bundle is not read here.
     */
    protected void handleNgcoreCommand(WebView view, String url, Bundle extra)
            throws SDKException {
        Logger.verbose(TAG, "handleNgcoreCommand command=" + url);
        if (url.startsWith("ngcore:///out")) {
            handleOutCommand(url);
        } else if (url.startsWith("ngcore:///can_launch")) {
            handleCanLaunch(view, url);
        } else if (url.startsWith("ngcore:///get_account")) {
            requestGoogleAccount(view);
        } else if (url.startsWith("ngcore:///webview_api")) {
            Uri uri = Uri.parse(url);
            String fragment = uri.getEncodedFragment();
            HashMap<String, String> query = this.parseQuery(fragment);
            String value = query.get("command");
            if (value != null
                    && value.equals("can_execute_onetime_command")) {
                webView.loadUrl("javascript: recv_can_execute_onetime_command(1)");
            }
        } else if (url.startsWith("ngcore:///open_with_new_view")) {
            // The decoded url argument is loaded into this client's own WebView through loadUrl,
            // which clears the stored listener and still rejects URLs that fail the HTTP check.
            Uri uri = Uri.parse(url);
            String fragment = uri.getEncodedFragment();
            HashMap<String, String> query = this.parseQuery(fragment);
            String value = query.get("url");
            if (value != null) {
                loadUrl(value);
            }
        }
    }

    /**
     * Splits on & and then on the first =, decoding both sides; a pair without = is dropped and a
     * repeated key keeps its last value. For example, "a=1&b=x=y&c" gives a=1 and b=x=y, and null
     * gives an empty map.
     */
    protected HashMap<String, String> parseQuery(String query) {
        if (query == null) {
            return new HashMap<String, String>();
        }

        HashMap<String, String> keyValues = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            String[] p = pair.split("=", 2);
            if (p.length == 2) {
                keyValues.put(Uri.decode(p[0]), Uri.decode(p[1]));
            }
        }

        return keyValues;
    }

    /**
     * Answers the page with can_launch(n): n is the 1-based position of the first listed package
     * that can open the url, or 0 if none can; with no packages list, n is 1 if any installed app
     * can open it. For example, packages=p.a:p.b with only p.b able to open it gives
     * can_launch(2). Without a url argument the page gets no answer.
     */
    protected void handleCanLaunch(WebView view, String url) {
        Bundle urlBundle = UrlUtils.urlToBundle(url);
        Logger.verbose(TAG, "urlBundle=" + urlBundle);
        if (urlBundle.containsKey("url")) {
            Uri targetUri = Uri.parse(urlBundle.getString("url"));
            Intent i = new Intent(Intent.ACTION_VIEW, targetUri);
            PackageManager pm = webView.getContext().getPackageManager();
            List<ResolveInfo> installAppList = pm.queryIntentActivities(i, 0);
            Logger.debug(TAG, "installAppList" + installAppList);
            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo info : installAppList) {
                packageNameList.add(info.activityInfo.packageName);
            }
            
            String packageNames[] = null;
            if (urlBundle.containsKey("packages")) {
                String packages = urlBundle.getString("packages");
                if (packages != null && packages.length() > 0) {
                    // Package names are colon-separated; an empty packages value counts as no
                    // list.
                    packageNames = packages.split(":");
                }
            }
            
            int whichPackage = 0;
            if (packageNames != null) {
                for (int i2 = 0; i2 < packageNames.length; i2++) {
                    Logger.debug(TAG, "packageName=" + packageNames[i2]);
                    if (packageNameList.contains(packageNames[i2])) {
                        whichPackage = i2 + 1;
                        break;
                    }
                }
            } else if (packageNameList.size() > 0) {
                // without a package list, any installed app handling the url will do.
                whichPackage = 1;
            }

            String jsUrl = "javascript:can_launch(" + whichPackage + ");";
            view.loadUrl(jsUrl);
            Logger.verbose(TAG, "loading url:" + jsUrl);
        }
    }

    /**
     * Execute the out command, and if it can't be resolved to an Activity, use a Toast to throw up
     * an error
     * 
     * @param url
     *            the ngcore out command url.
     */
    protected void handleOutCommand(String url) throws SDKException {
        // Opens the url argument with ACTION_VIEW. With a packages list, the intent is pinned to
        // the first listed package that can open it; without one, any app that can open it is left
        // to the system to choose. If nothing fits, a short toast tells the user the app is not
        // installed; with no url argument nothing happens.
        Bundle urlBundle = UrlUtils.urlToBundle(url);
        Logger.verbose(TAG, "urlBundle=" + urlBundle);
        if (urlBundle.containsKey("url")) {
            String intentUrl = urlBundle.getString("url");
            Uri targetUri = Uri.parse(intentUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, targetUri);
            // pass our package name along to ralnevan-jp links
            if ("ralnevan-jp".equals(i.getScheme())) {
                targetUri = Uri.parse(intentUrl + "&packageName=" + webView.getContext()
                        .getPackageName());
                i = new Intent(Intent.ACTION_VIEW, targetUri);
            }
            Logger.verbose(TAG, "handleNgcoreCommand out uri=" + targetUri);
            Logger.verbose(TAG, "handleNgcoreCommand out intent=" + i);
            List<ResolveInfo> installAppList = webView.getContext().getPackageManager()
                    .queryIntentActivities(i, 0);
            Logger.debug(TAG, "installAppList" + installAppList);
            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo info : installAppList) {
                packageNameList.add(info.activityInfo.packageName);
                Logger.debug(TAG, " packageNameList.add(" + info.activityInfo.packageName);
            }
            
            String packageNames[] = null;
            if (urlBundle.containsKey("packages")) {
                String packages = urlBundle.getString("packages");
                if (packages != null && packages.length() > 0) {
                    packageNames = packages.split(":");
                }
            }

            if (packageNames != null) {
                boolean packageFound = false;
                for (int i2 = 0; i2 < packageNames.length; i2++) {
                    Logger.debug(TAG, "startActivity packageName=" + packageNames[i2]);
                    if (packageNameList.contains(packageNames[i2])) {
                        Logger.debug(TAG, "startActivity packageName found");
                        packageFound = true;
                        // Target to Intent
                        i.setPackage(packageNames[i2])
                                ;
                        webView.getContext().startActivity(i);
                        break;
                    }
                }
                if (!packageFound) {
                    Logger.debug(TAG, "No available activity for" + i);
                    Context context = webView.getContext();
                    Toast.makeText(
                            context,
                            StringResources
                                    .getStringByName(context,
                                            "ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device"),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (packageNameList.size() > 0) {
                    webView.getContext().startActivity(i);
                } else {
                    Logger.debug(TAG, "No available activity for" + i);
                    Context context = webView.getContext();
                    Toast.makeText(
                            context,
                            StringResources
                                    .getStringByName(context,
                                            "ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Handles the get account command.
     * 
     * @throws SDKException
     * 
     */
    protected void requestGoogleAccount(WebView webview) throws SDKException {
        // Answers only when the current page's origin equals the one stored by the first load; any
        // other page, or a page with no URL, is logged and gets nothing.
        String pageUrl = webview.getUrl();
        if (pageUrl == null || !RalnevanUtils.getOrigin(Uri.parse(pageUrl)).equals(trustedOrigin)) {
            Logger.warn(TAG, "get_account is not allowed for the page: " + pageUrl);
            return;
        }
        try {
            android.accounts.AccountManager mgr = android.accounts.AccountManager.get(webView
                    .getContext().getApplicationContext());
            android.accounts.Account[] accts = mgr.getAccounts();
            for (int i = 0; i < accts.length; i++) {
                android.accounts.Account acct = accts[i];
                // The first account of type com.google is used; if none exists, or reading
                // accounts throws SecurityException, the page gets no call.
                if (acct.type.equals("com.google")) {
                    // The name is quoted as a JSON string so it is a valid JavaScript literal,
                    // then URL-encoded for use inside the javascript: URL.
                    String jsUrl = "javascript:get_account(" + Uri.encode(JSONObject.quote(acct.name)) + ");";
                    webview.loadUrl(jsUrl);
                    break;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs by default; the link is still consumed, so the WebView never navigates to it.
     */
    protected void handleMailtoLink(String url) {
        Logger.warn(TAG,
                "mailto: link detected. handleMailtoLink need to be overridden.");
    }
}
