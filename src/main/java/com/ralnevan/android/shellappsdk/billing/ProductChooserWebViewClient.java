/*
 * Web view client for the product chooser page that watches for navigation to the client's own
 * URI. It reports that as a match, and it reports other load errors, through
 * WebViewClientListener. The client ID is read from the session given at construction on every
 * check. Other URLs, commands and page events go to JpWebViewClient, except the page start and end
 * hooks, which this class makes do nothing.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.widget.JpWebViewClient;
import com.ralnevan.android.shellappsdk.widget.SDKException;

public class ProductChooserWebViewClient extends JpWebViewClient {
  protected WebViewClientListener clientListener;

  public interface WebViewClientListener {
    void onUrlMatched();

    void onError(int errorCode, String errorString);
  }

  private RalnevanSession session;

  public ProductChooserWebViewClient(WebView webView, RalnevanContext ralnevanContext, RalnevanSession session, WebViewClientListener listener) {
    super(webView, ralnevanContext);
    this.clientListener = listener;
    this.session = session;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    Logger.verbose("ProductChooserWebViewClient", "shouldOverrideUrlLoading=" + url);
    // A URL that matches the client ID is treated as the end of the chooser flow. Returning true
    // stops the web view from loading it, and only the listener is told.
    if (RalnevanUtils.isClientUri(session.getClientId(), Uri.parse(url))) {
      if (clientListener != null) {
        clientListener.onUrlMatched();
      }
      return true;
    }
    return super.shouldOverrideUrlLoading(view, url);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    Logger.verbose("ProductChooserWebViewClient", "onPageStarted=" + url);
    super.onPageStarted(view, url, favicon);
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    Logger.verbose("ProductChooserWebViewClient", "onPageFinished(" + url + ")");
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    // Errors on the client URI are ignored, because that navigation is meant to be intercepted,
    // not loaded. Without this check a normal finish would also raise onError.
    if (RalnevanUtils.isClientUri(session.getClientId(), Uri.parse(failingUrl))) {
      return;
    }
    super.onReceivedError(view, errorCode, description, failingUrl);
    Logger.error("ProductChooserWebViewClient", "onReceivedError" + errorCode + ":" + description);
    Logger.verbose("ProductChooserWebViewClient", " in " + failingUrl);
    // The listener hears the error after the base class has handled it.
    if (this.clientListener != null)
      this.clientListener.onError(errorCode, description);
  }

  @Override
  protected void handleNgcoreCommand(WebView view, String url, Bundle params) throws SDKException {
    Uri uri = Uri.parse(url);
    // Commands whose URL has no path are dropped without reaching the base handler.
    if (uri != null && uri.getPath() != null) {
      super.handleNgcoreCommand(view, url, params);
    }
  }

  @Override
  protected void onPageEndHook() {
  }

  @Override
  protected void onPageStartHook() {

  }
}
