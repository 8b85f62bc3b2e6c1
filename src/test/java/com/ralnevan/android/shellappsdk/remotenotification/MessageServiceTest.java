/*
 * Tests the Firebase MessageService. It checks how an incoming RemoteMessage is routed to the
 * static listener, to the client, or to a status bar notification. It checks how the style and
 * iconUrl fields choose the notification layout and image. It also checks how a new token is
 * uploaded to JSON-RPC, and only after sign-in. Work the service defers shows up as a started
 * service carrying the job dispatcher's TAG extra, which startJob builds and runs. The nested
 * Client counts each time it is asked and can be set to handle or decline. setUp resets statics
 * and builds a fresh service for each test.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationClient;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationPayload;
import com.ralnevan.android.shellappsdk.remotenotification.RemoteNotificationController.FcmRalnevanJobService;
import com.ralnevan.android.shellappsdk.sample.GameActivity;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.CryptoUtils;
import com.ralnevan.android.shellappsdk.util.PersistentUUID;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    @Rule
    public final PlatformServer platform = new PlatformServer();
    private Application app;
    private NotificationManager notifications;
    private MessageService service;

    @Before
    public void setUp() throws Exception {
        GamePage.resetStatics();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fresh service for each test. Its callbacks are called directly by the tests, not
        // delivered through Firebase.
        service = Robolectric.buildService(MessageService.class).create().get();
    }

    @Test
    public void messageGoesToTheListenerElseTheClientElseTheStatusBar() throws Exception {
        // One message object is reused for all three routing cases below, so only the listener and
        // client settings change between deliveries.
        RemoteMessage message = message("message", "スタミナが全回復しました", "collapseKey", "stamina",
                "sound", "chime", "extras", "{\"stage\":\"3\"}");
        final List<Intent> heard = new ArrayList<Intent>();
        RemoteNotification.setRemoteNotificationListener((context, intent) -> heard.add(intent));
        Client client = new Client();
        RemoteNotification.setRemoteNotificationClient(client);

        // With a listener set, it receives the intent and the client is never asked.
        service.onMessageReceived(message);
        assertEquals(1, heard.size());
        assertEquals(0, client.asked);
        // Without a listener the client is asked. By returning true it keeps the message out of
        // the status bar.
        RemoteNotification.setRemoteNotificationListener(null);
        client.handles = true;
        service.onMessageReceived(message);
        assertEquals(1, client.asked);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        client.handles = false;
        service.onMessageReceived(message);
        Notification shown = shadowOf(notifications).getNotification("stamina", 1);
        assertEquals("Ralnevan Sample Game", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("スタミナが全回復しました", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The default style posts no custom content view, unlike the large-icon and iconUrl cases
        // in the next test.
        assertNull(shown.contentView);
        assertEquals(1, shown.number); // tweaked by the client
        Intent launch = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        // extras reaches the launch intent as a JSON string. It is parsed here to read stage.
        assertEquals("3", new JSONObject(launch.getStringExtra("extras")).getString("stage"));

        // the app's own calls on the intent the listener got give the same
        RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(heard.get(0));
        assertEquals("スタミナが全回復しました", payload.getMessage());
        assertEquals("chime", payload.getSound());
        // With no style field, the payload reports the normal style.
        assertEquals(RemoteNotificationPayload.STYLE_NORMAL, payload.getStyle());
        assertEquals("3", payload.getExtras().get("stage"));
        // Cleared so that the ("stamina", 1) lookup finds only what displayStatusBarNotification
        // posts from the listener's intent.
        notifications.cancelAll();
        RemoteNotification.displayStatusBarNotification(app, heard.get(0));
        shown = shadowOf(notifications).getNotification("stamina", 1);
        assertEquals("スタミナが全回復しました", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void largeIconLayoutAndIconUrlThroughTheJobDispatcher() throws Exception {
        service.onMessageReceived(message("message", "大", "collapseKey", "large", "style", "largeIcon"));
        Notification large = shadowOf(notifications).getNotification("large", 1);
        // style "largeIcon" selects the large-icon layout. Without an iconUrl, its image is not a
        // downloaded bitmap.
        assertEquals(id("ralnevan_sas_notification_largeicon", "layout"), large.contentView.getLayoutId());
        assertFalse(image(large) instanceof BitmapDrawable);

        // A 7 by 5 PNG is served at /icon.png. Its width of 7 identifies it later inside the
        // notification.
        BufferedImage icon = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(icon, "png", png);
        platform.answer("/icon.png", new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        Client client = new Client();
        RemoteNotification.setRemoteNotificationClient(client);
        service.onMessageReceived(message("message", "絵", "collapseKey", "icon", "iconUrl", platform.url("/icon.png")));
        // An iconUrl message posts nothing at once. The download is handed to a job tagged
        // iconUrlJobTag, which runs next.
        assertNull(shadowOf(notifications).getNotification("icon", 1));
        ServiceController<FcmRalnevanJobService> job = startJob("iconUrlJobTag");
        GamePage.idleUntil(() -> shadowOf(job.get()).isStoppedBySelf());
        Notification shown = shadowOf(notifications).getNotification("icon", 1);
        // Once the icon arrives, the normal layout is used, holding the downloaded bitmap of width
        // 7. Number 1 shows the client still tweaks notifications built by the job.
        assertEquals(id("ralnevan_sas_notification_normal", "layout"), shown.contentView.getLayoutId());
        assertEquals(7, ((BitmapDrawable) image(shown)).getBitmap().getWidth());
        assertEquals(1, shown.number);

        // no image there: the app's icon
        service.onMessageReceived(message("message", "無", "collapseKey", "none", "iconUrl", platform.url("/none.png")));
        // Each iconUrl message schedules its own job under the same tag, so this second job must
        // be taken and run as well.
        ServiceController<FcmRalnevanJobService> job2 = startJob("iconUrlJobTag");
        GamePage.idleUntil(() -> shadowOf(job2.get()).isStoppedBySelf());
        assertFalse(image(shadowOf(notifications).getNotification("none", 1)) instanceof BitmapDrawable);
    }

    @Test
    public void newTokenIsUploadedOnlyForASignedInSession() throws Exception {
        // Any upload gets a JSON-RPC success answer, so the count below reflects the calls made,
        // not failures.
        platform.answer("/api/v2/jsonrpc", 200, "{\"jsonrpc\":\"2.0\",\"result\":{},\"id\":\"1\"}");
        GamePage page = GamePage.open();
        RalnevanContext context = page.context();
        context.setNeedExplicitCheckRalnevanNotification(true);
        page.call("ralnevan.provideConfigs", platform.configs("12023022-abc"));

        // No access token exists yet. Running the job for token-a must not reach JSON-RPC, as the
        // single request below shows.
        service.onNewToken("token-a");
        startJob("RegistrationJobTag");
        // The latch counts down only after every earlier task on AsyncTask's serial executor has
        // run. Waiting on it lets that queued work end before the session changes.
        final CountDownLatch fetched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        GamePage.idleUntil(() -> fetched.getCount() == 0);
        GamePage.idle();

        RalnevanSession session = page.webView.getRalnevanSession();
        // Setting and saving an access token signs the session in. The next upload must carry it
        // as a Bearer token.
        session.setAccessToken("token-9");
        session.save();
        service.onNewToken("token-b");
        ServiceController<FcmRalnevanJobService> job = startJob("RegistrationJobTag");
        GamePage.idleUntil(() -> shadowOf(job.get()).isStoppedBySelf());

        // Exactly one upload: the one made after sign-in.
        assertEquals(1, platform.requestsTo("/api/v2/jsonrpc").size());
        RecordedRequest request = platform.requestsTo("/api/v2/jsonrpc").get(0);
        assertEquals("Bearer token-9", request.getHeader("Authorization"));
        // The upload's User-Agent must match the session's own user agent.
        assertEquals(session.getUserAgent(), request.getHeader("User-Agent"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("remotenotification.updateToken", body.getString("method"));
        JSONObject params = body.getJSONObject("params");
        assertTrue(params.getBoolean("revokeAll"));
        JSONObject token = params.getJSONObject("token");
        // The expected value is FirebaseInstanceId's token for the sender id and the FCM scope.
        assertEquals(FirebaseInstanceId.getInstance().getToken("YOUR_SANDBOX_FCM_SENDER_ID", "FCM"), token.getString("value"));
        // Wi-Fi hides the MAC address: the device's own UUID stands for it
        assertEquals(CryptoUtils.sha1Hex(PersistentUUID.getInstance().getUuid(app).toString()),
                token.getString("deviceIdentifier"));
        // The bundle identifier is the app's package, and the type names the push service.
        assertEquals(app.getPackageName(), token.getString("bundleIdentifier"));
        assertEquals("FCM", token.getString("type"));
    }

    /**
     * Arguments alternate key then value, each stored as a String extra. An odd count would index
     * past the end of the array.
     */
    private static RemoteMessage message(String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** The job dispatcher started the job's service; Android runs it. */
    private ServiceController<FcmRalnevanJobService> startJob(String tag) {
        // Takes the next started service, so jobs must be taken in the order they were started.
        // The TAG check makes any mismatch fail here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(tag, intent.getStringExtra("com.firebase.jobdispatcher.TAG"));
        return Robolectric.buildService(FcmRalnevanJobService.class, intent).create().startCommand(0, 1);
    }

    private int id(String name, String type) {
        // Looks up a resource in the app's package by name and type. getIdentifier answers 0 when
        // no such resource exists.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private Drawable image(Notification notification) {
        // Inflates the notification's RemoteViews into a throwaway FrameLayout and reads the
        // drawable of its image view. It needs a contentView, so it cannot be used with the
        // default style.
        return ((ImageView) notification.contentView.apply(app, new FrameLayout(app))
                .findViewById(id("ralnevan_sas_notification_image", "id"))).getDrawable();
    }

    /**
     * A RemoteNotificationClient whose answer the tests switch through the handles flag. asked
     * records each handleMessage call, and every tweak sets the notification number to 1.
     */
    static class Client extends RemoteNotificationClient {
        boolean handles;
        int asked;

        @Override
        public boolean handleMessage(Context context, Intent intent) {
            asked++;
            return handles;
        }

        @Override
        public void tweakNotification(Notification notification, Context context, Intent intent) {
            notification.number = 1;
        }
    }
}
