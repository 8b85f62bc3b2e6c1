/*
 * Frame layout that wraps a new transparent web view inside a layout inflated by resource name. It
 * gives that web view to the dialog for loading and for setting clients. The new web view shares
 * the context of the web view passed in but is a separate instance.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.SoftKeyboardDetectingFrameLayout;

public class ProductChooserView extends SoftKeyboardDetectingFrameLayout {
  private RalnevanWebView ralnevanWebView;
  private WebView webView;
  /**
   * One LayoutParams instance shared by every web view this class creates.
   */
  private static final FrameLayout.LayoutParams FULL_SIZE_LAYOUT = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

  public ProductChooserView(Context context, RalnevanWebView webView) {
    super(context);

    this.ralnevanWebView = webView;

    setUpView(context);
  }

  private void setUpView(Context context) {
    this.webView = createWebView(context);
    // On Honeycomb and later the web view is forced to software rendering.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      enableLayerType(webView);
    }
    webView.setBackgroundColor(Color.TRANSPARENT);

    // The layout and holder ids are looked up by name in the running app's package, so that
    // package must define ralnevan_sas_product_chooser_view and
    // ralnevan_sas_product_chooser_webview_holder.
    int resid = context.getResources().getIdentifier("ralnevan_sas_product_chooser_view", "layout", context.getPackageName());

    View layout = LayoutInflater.from(context).inflate(resid, null);
    layout.setBackgroundColor(Color.TRANSPARENT);

    LinearLayout webViewHolder = (LinearLayout) layout.findViewById(context.getResources().getIdentifier("ralnevan_sas_product_chooser_webview_holder", "id", context.getPackageName()));
    // If the holder is missing, the web view is never added to the screen but is still returned by
    // getWebView and still loads URLs.
    if (webViewHolder != null) {
      webViewHolder.addView(webView);
    } else {
      Logger.warn("ProductChooserView", "Webview holder is null!!");
    }
    addView(layout);
  }

  @SuppressLint("SetJavaScriptEnabled")
  protected WebView createWebView(Context context) {
    RalnevanWebView webView = new RalnevanWebView(context);
    // Uses the context of the caller's web view, so the ralnevanWebView field must already be set,
    // as the constructor does before setUpView.
    webView.setRalnevanContext(ralnevanWebView.getRalnevanContext());

    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.setLayoutParams(FULL_SIZE_LAYOUT);
    return webView;
  }

  public void loadUrl(String url) {
    webView.loadUrl(url);
  }

  public WebView getWebView() {
    return webView;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void enableLayerType(View view) {
    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }
}
