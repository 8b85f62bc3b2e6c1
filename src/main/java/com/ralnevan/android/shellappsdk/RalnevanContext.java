package com.ralnevan.android.shellappsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.shellappsdk.bridge_handler.LoginUtils;
import com.ralnevan.android.shellappsdk.util.DeviceCharacteristics;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;
import com.ralnevan.android.shellappsdk.widget.SDKException;

import jp.obtarel.android.http.util.HttpHelper;
import jp.obtarel.android.http.util.PersistentCookieStore;

/**
 * Process-wide holder of SDK state, created from the first Activity passed to getInstance.
 */
public class RalnevanContext {

    private static RalnevanContext instance;
    private ConfirmDialogController widgetManager;
    private Context appContext;
    private CallbackIntentReceiver callbackIntentReceiver;
    private HttpHelper httpUtil;
    private PersistentCookieStore cookieStore;
    private NameValuePair clientCredentials;
    private DeviceCharacteristics appInfoProvider;
    private BillingController billingController;
    private boolean needExplicitCheckRalnevanNotification;
    private ServerMode serverMode;
    private boolean firebaseDefaultApp;

    private RalnevanContext(Activity activity) {
        // Only the application context is kept, so the singleton does not hold on to the Activity.
        // DeviceCharacteristics still receives the Activity itself.
        appContext = activity.getApplicationContext();
        callbackIntentReceiver = new CallbackIntentReceiver();
        widgetManager = new ConfirmDialogController();
        httpUtil = new HttpHelper(appContext);
        cookieStore = new PersistentCookieStore(appContext);
        // CookieSyncManager.getInstance throws unless createInstance has run first, so this has to
        // happen before any cookie syncing.
        CookieSyncManager.createInstance(appContext);
        clientCredentials = new NameValuePair();
        appInfoProvider = new DeviceCharacteristics(activity);
        // Built last, while the constructor is still running. Only the fields assigned above are
        // set when it receives this.
        billingController = new BillingController(this);
        needExplicitCheckRalnevanNotification = false;
        firebaseDefaultApp = false;
    }

    /**
     * Creation is not synchronized. After the first call the activity argument is ignored and the
     * existing instance is returned.
     */
    public static RalnevanContext getInstance(Activity activity) {
        if (instance == null) {
            instance = new RalnevanContext(activity);
        }
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    public CallbackIntentReceiver getCallbackIntentReceiver() {
        return callbackIntentReceiver;
    }

    /** 
     * Initialize Ralnevan client
     *
     * @param clientId Client ID
     * @param clientSecret Client secret
     */
    public void setClientCredentials(String clientId, String clientSecret) {
        // This overload neither sets nor saves serverMode. If only this one is called,
        // setFirebaseDefaultApp(boolean) warns and skips FCM setup.
        clientCredentials.setName(clientId);
        clientCredentials.setValue(clientSecret);
    }

    /** 
     * Initialize Ralnevan client
     *
     * @param clientId Client ID
     * @param clientSecret Client secret
     * @param mode The server mode the client uses
     */
    public void setClientCredentials(String clientId, String clientSecret, ServerMode mode) {
        clientCredentials.setName(clientId);
        clientCredentials.setValue(clientSecret);
        serverMode = mode;

        // The mode is also saved through LoginUtils, not only held in this field.
        LoginUtils.saveServerMode(appContext, mode);
    }

    public void setFirebaseDefaultApp() {
        // The no-argument variant always passes false, so the default FirebaseApp is never
        // selected from here.
        firebaseDefaultApp = false;
        setFirebaseDefaultApp(firebaseDefaultApp);
    }
    /**
     * Initializes Ralnevan client to use push notification through FCM.
     * Requires the server mode to be set by setClientCredentials first.
     *
     * @param defaultApp Whether the default FirebaseApp instance is used.
     */
    public void setFirebaseDefaultApp(boolean defaultApp) {
        // Without a server mode, FCM init is skipped with a warning and firebaseDefaultApp keeps
        // its previous value.
        if (serverMode == null) {
            Logger.warn("RalnevanContext", "setFirebaseDefaultApp()", new SDKException( "Ralnevan Servermode is not set, please call setClientCredentials(String key, String secret,ServerMode serverMode)."));
            return;
        }
        firebaseDefaultApp = defaultApp;
        LoginUtils.initFcm(getAppContext(), firebaseDefaultApp);
    }

    /** 
     * Get billing service for In-App Billing
     */
    public BillingController getBillingController() {
        return billingController;
    }

    /** 
     * Set whether Ralnevan notifications need an explicit check
     */
    public void setNeedExplicitCheckRalnevanNotification(boolean needExplicitCheckRalnevanNotification) {
        this.needExplicitCheckRalnevanNotification = needExplicitCheckRalnevanNotification;
    }

    /** 
     * Is Ralnevan notification need to confirm
     */
    public boolean isNeedExplicitCheckRalnevanNotification() {
        return needExplicitCheckRalnevanNotification;
    }

    /** 
     * Get registered credentials
     */
    public NameValuePair getClientCredentials() {
        return clientCredentials;
    }

    public ConfirmDialogController getWidgetManager() {
        return widgetManager;
    }

    /** 
     * Return Http util
     *
     * @return helper class
     */
    public HttpHelper getHttpUtil() {
        return httpUtil;
    }

    /**
     * Return the cookie store kept across app restarts
     */
    public PersistentCookieStore getCookieStore() {
        return cookieStore;
    }

    public DeviceCharacteristics getAppInfoProvider() {
        return appInfoProvider;
    }

    /** 
     * Returns Current Unix time in seconds unit
     */
    public Long getUnixTime() {
        // Integer division drops the milliseconds. For example, 1500000000999 ms gives 1500000000.
        return System.currentTimeMillis() / 1000L;
    }

    /** 
     * Open browser to visit url.
     * @param activity The activity that is requesting the command 
     * @param uri The URL to redirect
     */
    public void openInBrowser(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        /*
         * Append the package name.
         */
        intent.putExtra("com.android.browser.application_id", appInfoProvider.getPackageName());
        // The package name is passed as the browser application id extra.
        activity.startActivity(intent);
    }

    /**
     * Returns the sdk version info
     */
    public static String getSdkVersion() {
        return UserAgentConfig.getInstance().getVersion();
    }

    public enum ServerMode {
        /**
         * fromInt compares against ordinals, while toInt returns fixed numbers that match the
         * current order. Reordering these constants would break the round trip.
         */
        SANDBOX, PRODUCTION, RESERVED0, RESERVED1,
        // Returned for unknown values.
        UNKNOWN;

        /**
         * Values 0 to 3 map to constants. Anything else, including -1 from UNKNOWN.toInt(), logs a
         * warning and returns UNKNOWN.
         */
        public static ServerMode fromInt(int value) {
            if (value == ServerMode.SANDBOX.ordinal()) {
                return ServerMode.SANDBOX;
            } else if (value == ServerMode.PRODUCTION.ordinal()) {
                return ServerMode.PRODUCTION;
            } else if (value == ServerMode.RESERVED0.ordinal()) {
                return ServerMode.RESERVED0;
            } else if (value == ServerMode.RESERVED1.ordinal()) {
                return ServerMode.RESERVED1;
            }
            Logger.warn("RalnevanContext", "unknown server mode:" + Integer.toString(value));
            return ServerMode.UNKNOWN;
        }

        public int toInt() {
            switch (this) {
                case SANDBOX:
                    return 0;
                case PRODUCTION:
                    return 1;
                case RESERVED0:
                    return 2;
                case RESERVED1:
                    return 3;
                default:
                    return -1;
            }
        }
    }
}
