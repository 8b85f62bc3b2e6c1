/*
 * Reports an app's first launch to the server and records it in SharedPreferences so that later
 * launches skip the network call. sendLaunchEvent first needs a tracking cookie from the session.
 * On a first launch it then caches the advertising ID asynchronously and sends it, with the
 * cookie, in a fire-install request. The server's answer decides whether the caller should open a
 * browser and with which URL. The first-launch flag is cleared only after a successful response,
 * so a failed request leaves the next call free to try again.
 */
package com.ralnevan.android.shellappsdk.api;

import android.content.SharedPreferences;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.requester.FireInstallRequester;
import com.ralnevan.android.shellappsdk.requester.OAuthError;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.AdvertisingIdHelper;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

public class AdEventReporter {
    private RalnevanContext mContext;
    private RalnevanSession mSession;

    public interface OnSendLaunchEventComplete {
        void onSuccess(boolean launchBrowser, String trackingUrl);
        void onError(RalnevanError error);
    }

    public AdEventReporter(RalnevanContext context, RalnevanSession session) {
        mContext = context;
        mSession = session;
    }

    /**
     * Reads the stored flag. When nothing has been stored yet the result is true, so a fresh
     * install counts as a first launch. Mode 0 keeps the preferences private to the app.
     */
    private boolean isFirstLaunch() {
        SharedPreferences prefs = mContext.getAppContext().getSharedPreferences("com.ralnevan.android.shellappsdk.api.AdEventReporter.sentLaunchEvents", 0);
        return prefs.getBoolean("isFirstLaunch", true);
    }

    /**
     * Uses commit rather than apply so the write is synchronous and its success can be returned to
     * the caller and logged.
     */
    private boolean markLaunchSent() {
        SharedPreferences prefs = mContext.getAppContext().getSharedPreferences("com.ralnevan.android.shellappsdk.api.AdEventReporter.sentLaunchEvents", 0);
        SharedPreferences.Editor editor = prefs.edit();
        return editor.putBoolean("isFirstLaunch", false).commit();
    }

    public void sendLaunchEvent(final LaunchEvent launchEvent, final OnSendLaunchEventComplete callback) {
        final String trackingId = mSession.getTrackingCookie();

        // A request cannot be built without the tracking cookie, so both the repeat-launch path
        // and the first-launch path are refused here.
        if (trackingId == null) {
            callback.onError(new RalnevanError(ErrorMap.ILLEGAL_STATE.getCode(), "Tracking cookie is not ready"));
            return;
        }

        // A repeat launch makes no network call. The caller gets launchBrowser false and the
        // string form of the client intent.
        if (!isFirstLaunch()) {
            callback.onSuccess(false, getTrackingId());
        } else {
            AdvertisingIdHelper.cacheAdvertisingIdAsync(mContext.getAppContext(), new AdvertisingIdHelper.AdvertisingIdCallback() {
                @Override
                public void onComplete() {
                    String advertisingId = AdvertisingIdHelper.getCachedId();
                    sendLaunchEventRequest(launchEvent, trackingId, advertisingId, callback);
                }
            });
        }
    }

    private void sendLaunchEventRequest(LaunchEvent event, String trackingId, String advertisingId, final OnSendLaunchEventComplete callback) {
        FireInstallRequester requester = new FireInstallRequester(mContext, mSession);
        FireInstallRequester.FireInstallRequest request = new FireInstallRequester.FireInstallRequest(mContext, mSession, trackingId, advertisingId);
        requester.requestFireInstall(request, new FireInstallRequester.FireInstallListener() {
            @Override
            public void onSuccess(FireInstallRequester.FireInstallResult result) {
                Logger.debug("AdEventReporter", "sendLaunchEvent - response from server:" + result);

                // A failed write is only logged and the caller still gets success. The flag stays
                // true, so the next launch sends the event again.
                if (!markLaunchSent()) {
                    Logger.error("AdEventReporter", "sendLaunchEvent - couldn't write result to SharedPreferences");
                }

                boolean launchBrowser = result.isLaunchBrowser();

                // When the server asks for a browser, the URL comes from the response. Otherwise
                // the caller gets the same client intent string that a repeat launch returns.
                String resultTrackingUrl = (launchBrowser ? result.getTrackingUrl() : getTrackingId());

                if (callback != null) {
                    callback.onSuccess(launchBrowser, resultTrackingUrl);
                }
            }

            @Override
            public void onError(OAuthError error) {
                RalnevanError ralnevanError = RalnevanError.fromErrorResponse(error);
                Logger.error("AdEventReporter", "sendLaunchEvent - request failure " + ralnevanError.getCode() + " - " + ralnevanError.getDescription());
                if (callback != null) {
                    callback.onError(ralnevanError);
                }
            }

            @Override
            public void onFailure(Throwable exception) {
                RalnevanError ralnevanError = RalnevanError.fromThrowable(exception);
                Logger.error("AdEventReporter", "sendLaunchEvent - request exception " + ralnevanError.getCode() + " - " + ralnevanError.getDescription());
                if (callback != null) {
                    callback.onError(ralnevanError);
                }
            }
        });
    }

    private String getTrackingId() {
        return RalnevanUtils.buildClientIntent(mContext, mSession).toString();
    }
}
