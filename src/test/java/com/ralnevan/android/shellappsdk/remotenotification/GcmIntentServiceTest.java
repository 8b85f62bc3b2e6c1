/*
 * Exercises the GCM path end to end under Robolectric. A broadcast with the c2dm RECEIVE action
 * reaches the receiver, which starts GcmIntentService. The test then builds and runs that service
 * itself and waits until it stops itself. The RemoteNotification listener and client are static,
 * so setUp resets statics before each test. The second test changes the listener and client step
 * by step to show which of them takes a message, and when a status bar notification is posted
 * instead.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.sample.GameActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Clears static state, such as a listener or client, that an earlier test may have left
        // behind.
        GamePage.resetStatics();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void gcmMessageBecomesAStatusBarNotification() {
        // collapseKey becomes the notification tag, looked up below as ("event", 1). extras is
        // passed unchanged into the launch intent.
        receive(gcm("gcm").putExtra("message", "イベント開始").putExtra("collapseKey", "event")
                .putExtra("extras", "{\"id\":\"42\"}"));
        Notification shown = shadowOf(notifications).getNotification("event", 1);
        assertEquals("Ralnevan Sample Game", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("イベント開始", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must start GameActivity with the extras string exactly as it
        // arrived.
        Intent launch = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("{\"id\":\"42\"}", launch.getStringExtra("extras"));
        // A wake lock was created for the work, and it is released by the time the service has
        // stopped.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void messageTypesAndTheAppsListenerAndClient() {
        // Send-error and deleted message types post nothing, even with a message text present.
        receive(gcm(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR).putExtra("message", "a"));
        receive(gcm(GoogleCloudMessaging.MESSAGE_TYPE_DELETED).putExtra("message", "b"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        MessageServiceTest.Client client = new MessageServiceTest.Client();
        RemoteNotification.setRemoteNotificationClient(client);
        // A client that returns true from handleMessage keeps the message out of the status bar.
        client.handles = true;
        receive(gcm("gcm").putExtra("message", "c"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        client.handles = false;
        final List<Intent> heard = new ArrayList<Intent>();
        // With the client declining and a listener set, the listener receives the intent, and
        // again nothing is posted.
        RemoteNotification.setRemoteNotificationListener((context, intent) -> heard.add(intent));
        receive(gcm("gcm").putExtra("message", "d"));
        assertEquals("d", heard.get(0).getStringExtra("message"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // With no listener and a declining client, the notification is posted. Number 1 comes from
        // the client's tweakNotification.
        RemoteNotification.setRemoteNotificationListener(null);
        receive(gcm("gcm").putExtra("message", "e").putExtra("collapseKey", "e"));
        assertEquals(1, shadowOf(notifications).getNotification("e", 1).number);
        // Three asks, for c, d and e. The ask for d shows the client is consulted even when the
        // listener then takes the message.
        assertEquals(3, client.asked);
    }

    private Intent gcm(String type) {
        // The message is addressed to this app by using its package name as the category.
        // message_type selects the path the service takes.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message_type", type);
    }

    /** GCM broadcasts the message; the manifest's receiver starts the service, whose worker handles it. */
    private void receive(Intent message) {
        app.sendBroadcast(message);
        GamePage.idle();
        // The receiver only starts the service. Robolectric does not run started services itself,
        // so the intent is taken from the shadow's list and run here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
        // Waiting for stopSelf makes sure the service has finished its work before the caller
        // asserts.
        GamePage.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }
}
