/*
 * Checks when RalnevanContext sets up Firebase: before the page has provided its configuration the
 * call only logs a warning and creates no app, and once configured each Firebase app is created
 * once however often the call is repeated.
 */
package com.ralnevan.android.shellappsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.ralnevan.android.shellappsdk.remotenotification.RegistrationStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RalnevanContextFirebaseTest {

    @Test
    public void firebaseWaitsForTheServerMode() {
        // Only the statics are cleared and no game page is opened, so nothing has provided configs
        // to this context.
        GamePage.resetStatics();
        RalnevanContext context = RalnevanContext.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        Context app = context.getAppContext();

        context.setFirebaseDefaultApp(true);
        // The warning is the first log under the RalnevanContext tag, and its exception's message
        // names setClientCredentials.
        ShadowLog.LogItem warning = ShadowLog.getLogsForTag("RalnevanContext").get(0);
        assertEquals(Log.WARN, warning.type);
        assertTrue(warning.throwable.getMessage().contains("setClientCredentials"));
        assertTrue(names(app).isEmpty());
        assertFalse(RegistrationStore.getInstance().isRemoteNotificationEnabled(app));
    }

    @Test
    public void firebaseAppsAreInitialisedOnce() {
        RalnevanContext context = GamePage.open().context();
        Context app = context.getAppContext();

        // The no-argument form creates only the default app and turns remote notifications on.
        context.setFirebaseDefaultApp();
        assertEquals("[[DEFAULT]]", names(app).toString());
        assertTrue(RegistrationStore.getInstance().isRemoteNotificationEnabled(app));
        // Called twice to show the repeat adds nothing: the list then holds the default app and
        // one app named after the package with the .mbga_fcm suffix.
        context.setFirebaseDefaultApp(true);
        context.setFirebaseDefaultApp(true);
        assertEquals("[[DEFAULT], " + app.getPackageName() + ".mbga_fcm]", names(app).toString());
    }

    private static List<String> names(Context app) {
        List<String> names = new ArrayList<String>();
        for (FirebaseApp firebaseApp : FirebaseApp.getApps(app)) {
            names.add(firebaseApp.getName());
        }
        return names;
    }
}
