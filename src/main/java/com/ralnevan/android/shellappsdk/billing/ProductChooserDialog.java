/*
 * Full-screen, transparent dialog that shows a product-chooser web page in its own web view. The
 * constructor builds the view and attaches the web and chrome clients. show() then builds a signed
 * URL from the caller's web view session and loads it. A redirect to the client's own URI reports
 * success to the listener, and page errors or setup failures report failure. Call setListener
 * before show(), because URL building reports its failures only to the listener that is already
 * set.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralnevan.android.shellappsdk.R;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.JsConfirmChromeClient;
import com.ralnevan.android.shellappsdk.widget.SDKException;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductChooserDialog extends Dialog {
  private ProductChooserView chooserView;
  private ProductChooserListener listener;
  private ProductChooserWebViewClient webClient;
  private JsConfirmChromeClient chromeClient;
  private RalnevanWebView webView;
  private JSONObject params;

  public interface ProductChooserListener {
    void onSuccess();

    void onFailure(Throwable error);
  }

  public ProductChooserDialog(Activity activity, RalnevanWebView webView, JSONObject params) {
    // setOwnerActivity must come before configure, because configure reads the owner activity and
    // stops early if it is null.
    super(activity, R.style.RalnevanSASFullscreenDialog);

    setOwnerActivity(activity);
    this.webView = webView;
    this.params = params;

    configure(webView, params);
  }

  @Override
  public void show() {
    // the page is chosen here, once the listener is set, so that it hears of a failure
    String url = buildProductUrl(webView, params);
    if (url == null) {
      return;
    }
    chooserView.loadUrl(url);
    super.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setCanceledOnTouchOutside(false);
  }

  private void configure(RalnevanWebView webView, JSONObject params) {
    Activity activity = getOwnerActivity();
    if (activity == null) {
      Logger.error("ProductChooserDialog", "Failed to initialize due to an internal error.");
      return;
    }

    // Transparent window background.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    // Initialize UI.
    chooserView = new ProductChooserView(activity, webView);
    // The client gets the caller's context and session, while the view it is attached to is the
    // dialog's own web view. Listener callbacks read the field when they fire, so a listener set
    // later still receives them.
    webClient = new ProductChooserWebViewClient(webView, webView.getRalnevanContext(), webView.getRalnevanSession(), new ProductChooserWebViewClient.WebViewClientListener() {
      @Override
      public void onUrlMatched() {
        if (listener != null) {
          listener.onSuccess();
        }
      }

      @Override
      public void onError(int errorCode, String description) {
        if (listener != null) {
          listener.onFailure(new SDKException(description));
        }
      }
    });
    chooserView.getWebView().setWebViewClient(webClient);

    chromeClient = new JsConfirmChromeClient();
    chooserView.getWebView().setWebChromeClient(chromeClient);

    // This must come before setContentView, because Android rejects window features requested
    // after content has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(chooserView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
  }

  public void setListener(ProductChooserListener listener) {
    this.listener = listener;
  }

  public void setUserAgent(String userAgent) {
    WebSettings settings = chooserView.getWebView().getSettings();
    settings.setUserAgentString(userAgent);
  }

  /**
   * Builds the chooser URL, or returns null after reporting a failure. The order of checks is
   * session, then endpoint, then userId, then signing. It signs a JSON object holding user_id as a
   * long and type "4" to get the currency token. It then copies params into a map and adds
   * client_id, currency_token and package, replacing any params entries with the same names. For
   * example, endpoint E with params {"a":"1"} gives E with query parameters a, client_id,
   * currency_token and package.
   */
  private String buildProductUrl(RalnevanWebView webView, JSONObject params) {
    RalnevanSession session = webView.getRalnevanSession();
    if (session == null) {
      if (listener != null) {
        listener.onFailure(new SDKException("Webview error: Invalid session."));
      }
      return null;
    }

    String endpoint = session.getServerConfig().getChooseProductUrl();
    if (endpoint == null || endpoint.isEmpty()) {
      if (listener != null) {
        listener.onFailure(new SDKException("Webview error: Unknown currency choose product endpoint."));
      }
      return null;
    }

    if (session.getUserId() == null) {
      if (listener != null) {
        listener.onFailure(new SDKException("Webview error: userId is not set."));
      }
      return null;
    }

    String tok;
    try {
      JSONObject p = new JSONObject();
      String userId = session.getUserId();
      if (userId != null) {
        p.put("user_id", Long.valueOf(userId));
      } else {
        if (listener != null) {
          listener.onFailure(new IllegalStateException("userId is not set"));
        }
        return null;
      }
      p.put("type", "4");

      tok = RalnevanUtils.signRequest(webView.getRalnevanContext(), session, p);
    } catch (JSONException e) {
      if (listener != null) {
        listener.onFailure(e);
      }
      return null;
    }

    Map<String, String> options = RalnevanUtils.toMap(params);
    options.put("client_id", session.getClientId());
    options.put("currency_token", tok);
    options.put("package", webView.getRalnevanContext().getAppInfoProvider().getPackageName());
    Uri.Builder b = Uri.parse(endpoint).buildUpon();
    RalnevanUtils.appendQueryParameters(b, options);

    return b.toString();
  }

  @Override
  public void dismiss() {
    // After the dialog closes, the clients are detached so that no more callbacks reach the
    // listener. The web view is then stopped and destroyed, so this dialog cannot load a page
    // again.
    super.dismiss();

    WebView w = chooserView.getWebView();

    w.setWebViewClient(null);
    w.setWebChromeClient(null);
    w.stopLoading();
    w.destroy();
  }

}
