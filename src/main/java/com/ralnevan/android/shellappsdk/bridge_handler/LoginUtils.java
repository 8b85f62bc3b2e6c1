/*
 * Static helpers used around login and logout: setting up Firebase Cloud Messaging, storing the
 * server mode, choosing the FCM sender id, syncing remote-notification settings, checking orphaned
 * purchase receipts and clearing the session. The sender id comes from an asset file when that
 * file defines one. Otherwise it comes from the server mode stored by saveServerMode, or from
 * PRODUCTION when no mode was stored. logout reports completion whether or not its server call
 * succeeds.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Xml;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.billing.BillingResultCodes;
import com.ralnevan.android.shellappsdk.billing.PurchaseController;
import com.ralnevan.android.shellappsdk.remotenotification.RegistrationStore;
import com.ralnevan.android.shellappsdk.remotenotification.RemoteNotificationController;
import com.ralnevan.android.shellappsdk.session.LoginState;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.CookieUtils;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginUtils {

    /**
     * Builds options that hold only the sender id and creates a FirebaseApp only when the matching
     * one is missing, so repeated calls do not initialize it again. Then it records in
     * RegistrationStore that remote notifications are in use.
     */
    public static void initFcm(Context context, boolean useRN) {

        String senderId = getFcmSenderId(context);
        Logger.debug("LoginUtils", "Sender id = " + senderId);
        // sender id だけ指定して、FirebaseApp をインスタンシエートする。
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(senderId)
                .build();

        // With useRN the app is a named instance, "<package>.mbga_fcm", which can exist beside a
        // default FirebaseApp. Without useRN, a default instance is created only when no app of
        // any kind exists.
        if (useRN) {
            final String appName = context.getPackageName() + ".mbga_fcm";
            boolean isFirebaseAppExist = false;
            // Scans the existing apps for this name, because FirebaseApp.initializeApp throws when
            // an app with the same name already exists.
            if (!(FirebaseApp.getApps(context).isEmpty())) {
                for (FirebaseApp app : FirebaseApp.getApps(context)) {
                    if (appName.equals(app.getName())) {
                        isFirebaseAppExist = true;
                    }
                }
            }
            if (!isFirebaseAppExist) {
                // named app として初期化する
                Logger.debug("LoginUtils", "FCM system is initialize. (" + appName + ")");
                FirebaseApp.initializeApp(context.getApplicationContext(), options, appName);
            }
        } else {
            // Any existing app counts here, named or default, so one named app is enough to skip
            // creating the default.
            if (FirebaseApp.getApps(context).isEmpty()) {
                Logger.debug("LoginUtils", "FCM system is initialize. (DEFAULT)");
                FirebaseApp.initializeApp(context.getApplicationContext(), options);
            }
        }

        // リモート通知を使用することを保存する。
        RegistrationStore registrationStore = RegistrationStore.getInstance();
        registrationStore.saveBoolean(context, "use_remotenotification", true);

    }

    /**
     * commit writes synchronously, so a later loadServerMode call, for example inside
     * getFcmSenderId, sees the new value.
     */
    public static void saveServerMode(Context context, RalnevanContext.ServerMode value) {
        final SharedPreferences preferences = context.getSharedPreferences("com.ralnevan.android.shellappsdk.mobagecontext.servermode", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("RALNEVAN_SERVERMODE", value.toInt());
        editor.commit();
    }

    /**
     * Reads the stored integer back through ServerMode.fromInt; when nothing is stored, the
     * PRODUCTION value is used.
     */
    private static RalnevanContext.ServerMode loadServerMode(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("com.ralnevan.android.shellappsdk.mobagecontext.servermode", Context.MODE_PRIVATE);
        int serverMode = preferences.getInt("RALNEVAN_SERVERMODE", RalnevanContext.ServerMode.PRODUCTION.toInt());
        return RalnevanContext.ServerMode.fromInt(serverMode);
    }

    /**
     * An fcm_sender_id entry in the asset file takes precedence over everything; otherwise the id
     * is chosen by the stored server mode.
     */
    public static String getFcmSenderId(Context context) {

        String senderId = "";

        // 事前指定のsender idを最優先する
        final String configfile = "ralnevan_config.xml";
        Map<String, String> configMap = readConfigXml(context, configfile);
        // readConfigXml returns null when the asset is missing or unreadable, and that case falls
        // through to the id chosen by server mode.
        if (configMap != null && configMap.containsKey("fcm_sender_id")) {
            senderId = configMap.get("fcm_sender_id");

        } else {
            // 当該sender idが無い場合は、sdk内のsender idにフォールバックする
            RalnevanContext.ServerMode serverMode = loadServerMode(context);
            switch (serverMode) {
                case RESERVED0:
                    senderId = "YOUR_RESERVED0_FCM_SENDER_ID";
                    break;
                case RESERVED1:
                    senderId = "YOUR_RESERVED1_FCM_SENDER_ID";
                    break;
                case SANDBOX:
                    senderId = "YOUR_SANDBOX_FCM_SENDER_ID";
                    break;
                case PRODUCTION:
                    senderId = "YOUR_PRODUCTION_FCM_SENDER_ID";
                    break;
            }

        }
        return senderId;
    }

    /**
     * Does nothing unless RegistrationStore reports remote notifications as enabled; otherwise it
     * asks RemoteNotificationController for the FCM token, passing null as the second argument.
     */
    public static void syncRemoteNotifications(RalnevanContext context, RalnevanSession session) {
        RegistrationStore store = RegistrationStore.getInstance();
        if (!store.isRemoteNotificationEnabled(context.getAppContext())) {
            return;
        }
        RemoteNotificationController.fetchFcmToken(context.getAppContext(), null);
    }

    /**
     * Sends the setting to the server and returns without waiting; the outcome is only logged, so
     * callers get no signal of success or error.
     */
    public static void setRemoteNotifications(final RalnevanContext context, final RalnevanSession session, final boolean enabled) {
        RemoteNotification remoteNotification = new RemoteNotification(context, session);
        remoteNotification.setRemoteNotificationsEnabled(enabled, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
            @Override
            public void onSuccess() {
                Logger.verbose("LoginUtils", "Updated remote notification config: " + enabled);
            }

            @Override
            public void onError(RalnevanError error) {
                Logger.error("LoginUtils", error.toString());
            }
        });
    }

    /**
     * Points the shared PurchaseController at this web view before starting the check. Results are
     * only logged, and a cancellation is ignored.
     */
    public static void checkOrphanedReceipts(RalnevanWebView webView) {
        PurchaseController purchaseController = PurchaseController.getInstance();
        purchaseController.setWebView(webView);
        purchaseController.startWithOrphanCheck(new PurchaseController.PurchaseListener() {
            @Override
            public void onSuccess() {
                Logger.info("LoginUtils", "doCheckOrphanedReceipt: success");
            }

            @Override
            public void onDismissed() {
                Logger.info("LoginUtils", "doCheckOrphanedReceipt: already processed");
            }

            @Override
            public void onErrorCode(int error) {
                Logger.error("LoginUtils", "doCheckOrphanedReceipt: error: " + BillingResultCodes.describe(error));
            }

            @Override
            public void onException(Throwable error) {
                Logger.error("LoginUtils", "doCheckOrphanedReceipt: exception: " + error.toString());
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    /**
     * Marks the session logged out and saves it, then tells the server to turn off remote
     * notifications. On both the success path and the error path it clears the session and calls
     * onComplete, so the callback runs once either way.
     */
    public static void logout(final RalnevanContext context, final RalnevanSession session, final boolean clearData, final CompletionCallback callback) {
        LoginState loginState = session.getFlags();
        // A session that is not logged in has nothing to turn off on the server, so only the local
        // clearing runs and completion is reported at once.
        if (!loginState.isLoggedIn()) {
            // Already logged out: only clear the local session
            clearSession(context, session, clearData);
            callback.onComplete();
            return;
        }
        // With clearData, the persistent data and stored credential are removed before the network
        // call; clearSession repeats these steps afterwards.
        if (clearData) {
            loginState.setPersistent(false);
            session.clearPersistentData();
            session.setStoredCredential(null);
        }
        loginState.setLoggedIn(false);
        session.save();
        RemoteNotification remoteNotification = new RemoteNotification(context, session);
        remoteNotification.setRemoteNotificationsEnabled(false, new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
            @Override
            public void onSuccess() {
                Logger.verbose("LoginUtils", "Updated remote notification config: " + false);
                clearSession(context, session, clearData);
                callback.onComplete();
            }

            @Override
            public void onError(RalnevanError error) {
                Logger.error("LoginUtils", error.toString());
                clearSession(context, session, clearData);
                callback.onComplete();
            }
        });
    }

    /**
     * Always drops the access token and saves the session. With clearData it also removes the
     * persistent data and stored credential, then clears the cookies for the server's connect
     * origin through CookieUtils and expires them in the context's cookie store.
     */
    private static void clearSession(RalnevanContext context, RalnevanSession session, boolean clearData) {
        LoginState loginState = session.getFlags();
        if (clearData) {
            loginState.setPersistent(false);
            session.clearPersistentData();
            session.setStoredCredential(null);
        }
        loginState.setLoggedIn(false);
        session.setAccessToken(null);
        session.save();

        if (clearData) {
            String target = session.getServerConfig().getConnectOrigin();
            CookieUtils.clearCookies(target);
            CookieUtils.expireStoreCookies(target, context.getCookieStore());
        }
    }
    /**
     * Called by logout once the local session has been cleared.
     */
    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * Read ralnevan configuration xml file which should exist in application assets folder.
     *
     * @param context   application context
     * @param assetName xml asset name
     * @return map of string names to their text, or null on error
     */
    private static Map<String, String> readConfigXml(Context context, String assetName) {
        // Collects the text of each string element that has a name attribute into a map keyed by
        // that name. A missing asset, a setup error or any parsing exception returns null, while a
        // file with no such elements gives an empty map.
        XmlPullParser parser = Xml.newPullParser();
        if (context == null || context.getResources() == null || context.getResources().getAssets() == null) {
            Logger.verbose("LoginUtils", "Application assets is null");
            return null;
        }

        AssetManager myAssets = context.getResources().getAssets();
        InputStream is;
        try {
            is = myAssets.open(assetName);
        } catch (IOException ioExp) {
            Logger.verbose("LoginUtils", "File not found:" + assetName, ioExp);
            return null;
        }
        InputStreamReader reader = new InputStreamReader(is);

        try {
            parser.setInput(reader);
        } catch (XmlPullParserException parseExp) {
            Logger.verbose("LoginUtils", "File parse error:" + assetName, parseExp);
            return null;
        }

        // name holds the most recent string tag's name attribute and depth holds that tag's depth,
        // so a TEXT event at the same depth is taken as that tag's content.
        String name = "";
        Map<String, String> entry = new HashMap<>();
        try {
            int parseEvent = parser.getEventType();
            int depth = 0;  // resources子要素

            while (parseEvent != XmlPullParser.END_DOCUMENT) {
                switch (parseEvent) {
                    case XmlPullParser.START_TAG:

                        String tag = parser.getName();
                        if (tag.equals("string")) {
                            name = parser.getAttributeValue(null, "name");
                            if (name != null) {
                                depth = parser.getDepth();  // name属性のあるstringタグの深さ
                            }
                        }
                        break;
                    // For example, in <resources><string
                    // name="fcm_sender_id">123</string></resources> the string tag and its text
                    // are both at depth 2, which gives the entry fcm_sender_id to 123. Whitespace
                    // between tags directly inside resources is at depth 1 and is skipped.
                    case XmlPullParser.TEXT:
                        // 指定タグ内部のテキストの場合のみ
                        if (parser.getDepth() == depth) {
                            String value = parser.getText();
                            // A string tag with no name attribute sets name to null, and blank
                            // names are skipped as well, so neither adds an entry.
                            if (name != null && name.trim().length() != 0) {
                                Logger.verbose("LoginUtils", "new key-value:" + name + ":" + value);
                                entry.put(name, value);
                            }
                        }
                        break;
                }
                parseEvent = parser.next();
            }

        } catch (Exception parseExp) {
            // An error partway through discards the entries gathered so far and returns null,
            // which makes getFcmSenderId use the id chosen by server mode.
            Logger.warn("LoginUtils", "File parse error:" + assetName, parseExp);
            return null;
        } finally {
            // Closing the reader also closes the asset stream it wraps; an error on close is
            // ignored.
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }

        return entry;
    }
}
