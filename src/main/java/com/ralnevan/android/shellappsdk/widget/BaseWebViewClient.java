/*
 * Declares an abstract subclass of RalnevanWebViewClient that adds only a nested callback
 * interface, whose four methods receive page-start, page-finish, load-error and URL-override
 * events for a WebView.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.webkit.RalnevanWebViewClient;

public abstract class BaseWebViewClient extends RalnevanWebViewClient {

    public interface WebViewEventListener {
        abstract void onPageFinished(WebView webView, String url);
        abstract void onPageStarted(WebView webView, String url, Bitmap favicon);
        abstract void onReceivedError(WebView webView, int errorCode, String description, String failingUrl);
        abstract boolean shouldOverrideUrlLoading(WebView webView, String url);
    }
}
