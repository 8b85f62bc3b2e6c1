/*
 * Runs a chain of in-app notices on launch or resume. It asks the server for update information,
 * may show a user upgrade appeal, and then may prompt for an app update after checking the version
 * on the store listing. One shared instance tracks the running chain through the webView field,
 * which is set when a run starts and cleared by finishNotification or handleError. Each step calls
 * the next from its dialog or network callback. The times of past appeals are stored in
 * SharedPreferences in epoch seconds, so server-given intervals hold across restarts.
 */
package com.ralnevan.android.shellappsdk.api;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.bridge_handler.BridgeCallback;
import com.ralnevan.android.shellappsdk.bridge_handler.FetchContentHandler;
import com.ralnevan.android.shellappsdk.requester.ClientUpdatesRequester;
import com.ralnevan.android.shellappsdk.requester.ClientUpdatesRequester.ClientUpdatesListener;
import com.ralnevan.android.shellappsdk.requester.ClientUpdatesRequester.ClientUpdatesRequest;
import com.ralnevan.android.shellappsdk.requester.ClientUpdatesRequester.ClientUpdatesResult;
import com.ralnevan.android.shellappsdk.requester.GooglePlayScraper;
import com.ralnevan.android.shellappsdk.requester.GooglePlayScraper.GooglePlayListener;
import com.ralnevan.android.shellappsdk.requester.GooglePlayScraper.GooglePlayVersion;
import com.ralnevan.android.shellappsdk.requester.OAuthError;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController.DualConfirmListener;
import com.ralnevan.android.shellappsdk.widget.ConfirmDialogController.SingleConfirmListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanNotification {

    /**
     * File name of SharedPreferences
     */
    private static final String SHAREDPREF_NAME = "com.ralnevan.android.shellappsdk.ralnevanNotification";

    /**
     * Key for the epoch-seconds time when the user last answered the client update dialog. A
     * single value is shared by all sessions.
     */
    private static final String LAST_CLIENT_UPDATE_APPEAL_TIME = "last_client_update_appeal_time";

    /**
     * Prefix of the user upgrade appeal key. The session state is appended so each session keeps
     * its own last-shown time.
     */
    private static final String LAST_USER_UPGRADE_APPEAL_TIME = "last_user_upgrade_appeal_time";

    /**
     * List of notification event type.
     */
    public enum Event {
        /**
         * Application is launched.
         */
        LAUNCH("launch"),

        /**
         * Activity is resumed.
         */
        RESUME("resume");

        private String mValue;

        Event(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Called when checkAndNotify is finished.
     */
    public interface OnComplete {
        void onSuccess();

        void onError(RalnevanError error);
    }

    // ---------------------------------------------------------------------------------------------

    private static RalnevanNotification sInstance = null;

    private RalnevanContext mContext;

    /**
     * Non-null only while a run is in progress. checkAndNotify uses it to refuse overlapping runs,
     * and later steps take the activity and the session from it.
     */
    private RalnevanWebView webView;

    /**
     * Callback of the current run, reached through finishNotification or handleError. It is kept
     * after the run ends and replaced when the next run starts.
     */
    private OnComplete completeCallback;

    private SharedPreferences prefs;

    /**
     * Server response of the current run. Every step after the request reads its flags, intervals,
     * messages and URL from here.
     */
    private ClientUpdatesResult updateInfo;

    /**
     * Creates one instance lazily. The context passed on the first call is kept, and contexts
     * passed later are ignored.
     */
    public static RalnevanNotification getInstance(RalnevanContext context) {
        if (sInstance == null) {
            sInstance = new RalnevanNotification(context);
        }
        return sInstance;
    }

    private RalnevanNotification(RalnevanContext context) {
        mContext = context;
        // The preferences are opened once, from the first context's application context, and
        // reused by every later run.
        prefs = context.getAppContext().getSharedPreferences(SHAREDPREF_NAME, Activity.MODE_PRIVATE);
    }

    /**
     * Start notifying in RalnevanWebView that Ralnevan notifications are going on.
     * 
     * @param view
     *            RalnevanWebView used for notifying notifications
     * @param event
     *            Event that clients want to notify
     * @param callback
     *            Called when the argument Event is notified
     */
    public void checkAndNotify(final RalnevanWebView view, Event event, final OnComplete callback) {
        // When the held view belongs to a different context, the previous run is treated as
        // abandoned, so a new run can start instead of being refused.
        if (webView != null && view.getContext() != webView.getContext()) {
            // Defensive coding
            Logger.warn("RalnevanNotification", "Releasing orphaned RalnevanWebView reference");
            webView = null;
        }

        if (webView != null) {
            Logger.error("RalnevanNotification", "checkAndNotify() is already running");
            if (callback != null) {
                callback.onError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "checkAndNotify() is already running"));
            }
            return;
        }

        // This check runs before the fields are set, so a refused call leaves no run in progress.
        RalnevanSession session = view.getRalnevanSession();
        if (!session.isInitialized()) {
            Logger.error("RalnevanNotification", "RalnevanSession is not initialized yet");
            if (callback != null) {
                callback.onError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "RalnevanSession is not initialized yet"));
            }
            return;
        }

        // From here the run stays active until finishNotification or handleError clears webView.
        webView = view;
        completeCallback = callback;

        ClientUpdatesRequest request = new ClientUpdatesRequest(mContext, event);

        ClientUpdatesRequester requester = new ClientUpdatesRequester(mContext, webView.getRalnevanSession());
        requester.checkForUpdates(request, new ClientUpdatesListener() {
            @Override
            public void onSuccess(ClientUpdatesResult result) {
                Logger.debug("RalnevanNotification", "ClientUpdatesRequester success: " + result);
                // Stored before the chain continues because every later step reads updateInfo.
                updateInfo = result;
                checkUserUpgradeAppeal();
            }

            @Override
            public void onError(OAuthError errorResponse) {
                Logger.error("RalnevanNotification",
                        "ClientUpdatesRequester errorResponse: " + errorResponse.getError() + ":"
                                + errorResponse.getErrorDescription());
                handleError(RalnevanError.fromErrorResponse(errorResponse));
            }

            @Override
            public void onFailure(Throwable exception) {
                Logger.error("RalnevanNotification", "ClientUpdatesRequester exception: " + exception);
                handleError(RalnevanError.fromThrowable(exception));
            }
        });
    }

    /**
     * First step of the chain. If no appeal is required, or the interval has not passed, it moves
     * straight on to the client update check.
     */
    private void checkUserUpgradeAppeal() {
        if (!updateInfo.isUpgradeAppealRequired()) {
            checkClientUpdate();
            return;
        }

        long lastTimeSec = getLastUserUpgradeAppealTime();
        long now = mContext.getUnixTime();

        // Times are epoch seconds. For example, last shown 1000, interval 86400 and now 50000 give
        // 87400 > 50000, so the dialog is skipped.
        if (lastTimeSec + updateInfo.getUpgradeAppealInterval() > now) {
            Logger.debug("RalnevanNotification",
                    "Skipped user upgrade appeal due to interval: lastTimeSec=" + new Date(lastTimeSec * 1000L)
                            + ", interval=" + updateInfo.getUpgradeAppealInterval() + ", now="
                            + new Date(now * 1000L));
            checkClientUpdate();
            return;
        }

        showUserUpgradeDialog();
    }

    /**
     * Either answer records the time and restarts the interval. Dismissing the dialog records
     * nothing, so the appeal may show again on the next event.
     */
    private void showUserUpgradeDialog() {
        showYesNoDialog(updateInfo.getUpgradeAppealMessage(), new DualConfirmListener() {
            @Override
            public void onConfirm() {
                setLastUserUpgradeAppealTime(mContext.getUnixTime());
                // The update check waits until the content bridge returns a result, whatever that
                // result holds.
                sendUpgradeAppealEvent(new Runnable() {
                    @Override
                    public void run() {
                        checkClientUpdate();
                    }
                });
            }

            @Override
            public void onCancel() {
                setLastUserUpgradeAppealTime(mContext.getUnixTime());
                checkClientUpdate();
            }
        }, new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // leave as is
                checkClientUpdate();
            }
        });
    }

    /**
     * Second step of the chain. If no update is available, the run ends with success.
     */
    private void checkClientUpdate() {
        if (!updateInfo.isUpdateAvailable()) {
            finishNotification();
            return;
        }

        // A required update whose URL is about:blank gets an OK-only notice, with no store link
        // and no version check. Dismissing it does not record the time.
        if (updateInfo.isUpdateRequired() && "about:blank".equals(updateInfo.getUpdateUrl())) {
            showOkDialog(updateInfo.getUpdateMessage(), new SingleConfirmListener() {
                @Override
                public void onConfirm() {
                    setLastClientUpdateAppealTime(mContext.getUnixTime());
                    finishNotification();
                }
            }, new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // leave as is
                    finishNotification();
                }
            });
            return;
        }

        // Uses the same interval rule as the upgrade appeal, but with the client update key, which
        // is not per session.
        long lastTimeSec = getLastClientUpdateAppealTime();
        long now = mContext.getUnixTime();

        if (lastTimeSec + updateInfo.getUpdateAppealInterval() > now) {
            Logger.debug("RalnevanNotification",
                    "Skipped client update appeal due to interval: lastTimeSec=" + new Date(lastTimeSec * 1000L)
                            + ", interval=" + updateInfo.getUpdateAppealInterval() + ", now=" + new Date(now * 1000L));
            finishNotification();
            return;
        }

        // Fetches the store page with a Japanese locale parameter, and the scraped version decides
        // whether the dialog appears. If the scrape fails, handleError ends the run.
        GooglePlayScraper gpScraper = new GooglePlayScraper(mContext);
        gpScraper.fetchLatestVersion("https://play.google.com/store/apps/details?id=" + mContext.getAppInfoProvider().getPackageName() + "&hl=ja",
                new GooglePlayListener() {
                    @Override
                    public void onSuccess(GooglePlayVersion version) {
                        String storeVersion = version.getVersion();
                        Logger.info("RalnevanNotification", "GooglePlayScraper success: storeVersion=" + storeVersion);
                        compareStoreVersion(storeVersion);
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        Logger.error("RalnevanNotification", "GooglePlayScraper exception: " + exception);
                        handleError(RalnevanError.fromThrowable(exception));
                    }
                });
    }

    private void compareStoreVersion(String storeVersion) {
        Logger.info("RalnevanNotification", "Comparing software version: storeVersion=" + storeVersion
                + ", expectedVersion=" + updateInfo.getLatestBuildVersion());
        // A null or empty store version counts as a match, so the dialog is shown. Only a
        // different non-empty version suppresses it: for example, store 1.2.0 against expected
        // 1.3.0 ends the run without a prompt.
        boolean match = (storeVersion == null || storeVersion.isEmpty() || storeVersion
                .equals(updateInfo.getLatestBuildVersion()));
        if (!match) {
            Logger.warn("RalnevanNotification", "Latest build version not on the Store");
            finishNotification();
            return;
        }

        showClientUpdateDialog();
    }

    private void showClientUpdateDialog() {
        if (webView == null) {
            // the notification has already ended, e.g. the store page could not be opened
            return;
        }
        // A required update offers only OK. Confirming and dismissing both open the store and show
        // the dialog again, so the prompt repeats until a step finds the activity finishing and
        // ends the run with an error.
        if (updateInfo.isUpdateRequired()) {
            // Show OK dialog only
            showOkDialog(updateInfo.getUpdateMessage(), new SingleConfirmListener() {
                @Override
                public void onConfirm() {
                    setLastClientUpdateAppealTime(mContext.getUnixTime());
                    openStorePage();
                    showClientUpdateDialog(); // Call again
                }
            }, new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    openStorePage();
                    showClientUpdateDialog(); // Call again
                }
            });
        } else {
            // Show Yes/No dialog
            showYesNoDialog(updateInfo.getUpdateMessage(), new DualConfirmListener() {
                // Yes records the time, opens the store and ends the run. No only records the time
                // and ends the run.
                @Override
                public void onConfirm() {
                    setLastClientUpdateAppealTime(mContext.getUnixTime());
                    openStorePage();
                    finishNotification();
                }

                @Override
                public void onCancel() {
                    setLastClientUpdateAppealTime(mContext.getUnixTime());
                    finishNotification();
                }
            }, new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // leave as is
                    finishNotification();
                }
            });
        }
    }

    /**
     * If the activity is finishing, the run ends with ILLEGAL_STATE, and the
     * showClientUpdateDialog call that follows then returns early.
     */
    private void openStorePage() {
        Activity activity = (Activity) webView.getContext();
        if (activity.isFinishing()) {
            Logger.error("RalnevanNotification", "Activity is finishing");
            handleError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "Activity is finishing"));
            return;
        }

        mContext.openInBrowser(activity, Uri.parse(updateInfo.getUpdateUrl()));
    }

    private void sendUpgradeAppealEvent(final Runnable onComplete) {
        JSONObject params = new JSONObject();
        try {
            // Builds the bridge parameters for a user upgrade request, naming the session's client
            // id, this SDK's version and the app's package.
            params.put("client_id", webView.getRalnevanSession().getClientId());
            params.put("sdk_name", "ralnevan-shellapp-sdk-android");
            params.put("sdk_version", UserAgentConfig.getInstance().getVersion());
            params.put("package", mContext.getAppInfoProvider().getPackageName());
            params.put("service", "user_upgrade");
            params.put("required_grade", 2);
        } catch (JSONException exception) {
            // Should never happen
            throw new RuntimeException(exception);
        }

        // The content of the result is ignored; only its arrival moves the chain on.
        new FetchContentHandler().handle(webView, params, new BridgeCallback() {
            @Override
            public void onResult(JSONObject result) {
                onComplete.run();
            }
        });
    }

    /**
     * Returns 0 when nothing is stored, so a client update appeal that was never recorded passes
     * any interval check up to now.
     */
    private long getLastClientUpdateAppealTime() {
        return prefs.getLong(LAST_CLIENT_UPDATE_APPEAL_TIME, 0);
    }

    private void setLastClientUpdateAppealTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_CLIENT_UPDATE_APPEAL_TIME, time);
        editor.apply();
    }

    private long getLastUserUpgradeAppealTime() {
        // A null session state maps to the key suffix "0", so every session without a state shares
        // one stored time.
        String sessionId = webView.getRalnevanSession().getSessionState();
        if (sessionId == null) {
            sessionId = "0";
        }

        return prefs.getLong(LAST_USER_UPGRADE_APPEAL_TIME + "." + sessionId, 0);
    }

    private void setLastUserUpgradeAppealTime(long time) {
        String sessionId = webView.getRalnevanSession().getSessionState();
        if (sessionId == null) {
            sessionId = "0";
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_USER_UPGRADE_APPEAL_TIME + "." + sessionId, time);
        editor.apply();
    }

    /**
     * If the activity is finishing, no dialog is posted and the run ends with ILLEGAL_STATE, so
     * neither listener is called.
     */
    private void showOkDialog(String message, SingleConfirmListener onConfirm, OnCancelListener onCancel) {
        Activity activity = (Activity) webView.getContext();
        if (activity.isFinishing()) {
            Logger.error("RalnevanNotification", "Activity is finishing");
            handleError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "Activity is finishing"));
            return;
        }

        ConfirmDialogController controller = mContext.getWidgetManager();
        controller.postConfirm(activity, "お知らせ", message, "OK", onConfirm, onCancel);
    }

    /**
     * Runs the same finishing check as showOkDialog, then posts a two-button dialog.
     */
    private void showYesNoDialog(String message, DualConfirmListener onConfirm, OnCancelListener onCancel) {
        Activity activity = (Activity) webView.getContext();
        if (activity.isFinishing()) {
            Logger.error("RalnevanNotification", "Activity is finishing");
            handleError(new RalnevanError(RalnevanError.ILLEGAL_STATE, "Activity is finishing"));
            return;
        }

        ConfirmDialogController controller = mContext.getWidgetManager();
        controller.postDualConfirm(activity, "お知らせ", message, "はい", "いいえ", onConfirm, onCancel);
    }

    /**
     * webView is cleared before the callback runs, so a new checkAndNotify can start, even from
     * inside the success callback.
     */
    private void finishNotification() {
        webView = null;

        if (completeCallback != null) {
            completeCallback.onSuccess();
        }
    }

    /**
     * Releases the run the same way as finishNotification but reports the error instead of
     * success.
     */
    private void handleError(RalnevanError error) {
        webView = null;

        if (completeCallback != null) {
            completeCallback.onError(error);
        }
    }

    /**
     * Start notifying in RalnevanWebView that Ralnevan notifications are going on. Swallows all exceptions and errors.
     * 
     * @param context
     *            RalnevanContext
     * @param webView
     *            RalnevanWebView used for notifying notifications
     * @param event
     *            Event to notify
     */
    public static void notifyIfNeeded(RalnevanContext context, RalnevanWebView webView, Event event) {
        // Null arguments are only logged, and the outcome of the run is only logged, so callers
        // get no result back.
        if (context == null) {
            Logger.error("RalnevanNotification", "RalnevanContext is null");
            return;
        }

        if (webView == null) {
            Logger.error("RalnevanNotification", "RalnevanWebView is null");
            return;
        }

        getInstance(context).checkAndNotify(webView, event, new OnComplete() {
            @Override
            public void onSuccess() {
                Logger.debug("RalnevanNotification", "checkAndNotify success");
            }

            @Override
            public void onError(RalnevanError error) {
                Logger.error("RalnevanNotification", "checkAndNotify error: " + error);
            }
        });
    }
}
