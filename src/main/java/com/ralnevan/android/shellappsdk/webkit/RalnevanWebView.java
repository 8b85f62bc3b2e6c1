/*
 * Sets up the game page's WebView so that the page can drive the SDK. The constructor enables
 * JavaScript and DOM storage, sets the user agent, installs the SDK's clients, creates the session
 * and then registers the bridge commands. A page call such as
 * RalnevanJSBridge.call("ralnevan.session.sync", ...) reaches JSBridge, which looks up the class
 * registered here and runs a new instance of it on the main thread.
 */
package com.ralnevan.android.shellappsdk.webkit;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.bridge_handler.ConsumePurchaseHandler;
import com.ralnevan.android.shellappsdk.bridge_handler.FetchContentHandler;
import com.ralnevan.android.shellappsdk.bridge_handler.LogoutHandler;
import com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandler;
import com.ralnevan.android.shellappsdk.bridge_handler.OAuthEasyRegistrationHandler;
import com.ralnevan.android.shellappsdk.bridge_handler.OpenExternalAuthHandler;
import com.ralnevan.android.shellappsdk.bridge_handler.OpenUrlInBrowserHandler;
import com.ralnevan.android.shellappsdk.bridge_handler.OpenUrlInPrivilegedWebViewHandler;
import com.ralnevan.android.shellappsdk.bridge_handler.ProvideConfigsHandler;
import com.ralnevan.android.shellappsdk.bridge_handler.PurchaseHandler;
import com.ralnevan.android.shellappsdk.bridge_handler.SessionResetHandler;
import com.ralnevan.android.shellappsdk.bridge_handler.SessionSyncHandler;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;

/**
 * The game's WebView: its page drives the SDK through the commands registered here.
 */
public class RalnevanWebView extends JSBridgingWebView {

    private RalnevanSession ralnevanSession;

    @SuppressLint("SetJavaScriptEnabled")
    public RalnevanWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // UserAgentConfig derives the page's user agent from the WebView's default string.
        getSettings().setUserAgentString(UserAgentConfig.getInstance().getUserAgent(getSettings().getUserAgentString()));
        setWebViewClient(new RalnevanWebViewClient());
        setWebChromeClient(new RalnevanWebChromeClient());
        // This must come after the user agent is set, because the session keeps the final string
        // and save() persists it for the push token upload. The session also loads its stored
        // state here.
        ralnevanSession = new RalnevanSession(context, getSettings().getUserAgentString());
        registerBridgeHandlers();
    }

    public RalnevanSession getRalnevanSession() {
        return ralnevanSession;
    }

    /**
     * A handler is created with its no-argument constructor for each call, so no state carries
     * over between calls. Registering a name twice keeps only the last class. A name that is
     * neither registered nor subscribed gets an invalid_request error.
     */
    private void registerBridgeHandlers() {
        registerHandler("ralnevan.provideConfigs", ProvideConfigsHandler.class);
        registerHandler("ralnevan.oauth.authorization", OAuthAuthorizationHandler.class);
        registerHandler("ralnevan.oauth.easyRegistration", OAuthEasyRegistrationHandler.class);
        registerHandler("ralnevan.oauth.logout", LogoutHandler.class);
        registerHandler("ralnevan.session.reset", SessionResetHandler.class);
        registerHandler("ralnevan.session.sync", SessionSyncHandler.class);
        registerHandler("ralnevan.ui.openExternalAuth", OpenExternalAuthHandler.class);
        registerHandler("ralnevan.ui.openURLInBrowser", OpenUrlInBrowserHandler.class);
        registerHandler("ralnevan.ui.openURLInPrivilegedWebView", OpenUrlInPrivilegedWebViewHandler.class);
        registerHandler("ralnevan.ui.fetchContent", FetchContentHandler.class);
        registerHandler("ralnevan.bank.purchase", PurchaseHandler.class);
        registerHandler("ralnevan.bank.consumePurchase", ConsumePurchaseHandler.class);
    }
}
