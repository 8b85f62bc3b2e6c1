/*
 * Derives identifiers from a RalnevanSession, returning an empty string and logging an error when
 * the session value is empty.
 */
package com.ralnevan.android.shellappsdk;

import android.text.TextUtils;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.Logger;

public class FOXHelper {
    private static final String sFoxSandboxSuffix = "a.dev";
    private static final String sFoxProductionSuffix = "a";

    public static String getAppId(RalnevanSession session) {
        String retVal = "";
        String appId = session.getClientId();

        if (TextUtils.isEmpty(appId)) {
            Logger.error("FOXHelper", "getAppId: appId is empty!");
        } else {
            final String suffix;

            if (session.getServerConfig().isProductionStage()) {
                suffix = sFoxProductionSuffix;
            } else {
                suffix = sFoxSandboxSuffix;
            }
            // Keeps the text before the first hyphen and appends the stage suffix: client ID
            // "abc-123" gives "abca" in production and "abca.dev" otherwise.
            retVal = appId.split("-")[0] + suffix;
        }
        return retVal;
    }

    public static String getTrackingCookie(RalnevanSession session) {
        String retVal = "";
        String cookie = session.getTrackingCookie();

        // Both null and empty cookies yield an empty string, never null.
        if (TextUtils.isEmpty(cookie)) {
            Logger.error("FOXHelper", "getAppId: trackingCookie is empty!");
        } else {
            retVal = cookie;
        }
        return retVal;
    }
}
