/*
 * Tests the provideConfigs bridge call. Its answer must carry the package and app version. From
 * the PlatformServer configs it fills the session's client id and server config, and it writes SDK
 * cookies into WebKit's CookieManager. It copies the tracking cookie out of WebKit into the
 * session and the context's cookie store, and it triggers the launch check against client_updates.
 * Each test opens a GamePage and uses page.call, which returns the handler's JSON answer. The
 * platform rule records requests, so tests can wait until an expected request has arrived.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;

import java.net.URI;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ProvideConfigsHandlerTest {

    @Rule
    public final PlatformServer platform = new PlatformServer();

    @Test
    public void configsSetCookiesAndAnswerDeviceInfo() throws Exception {
        GamePage page = GamePage.open();
        // The cookie is set before the call, so the handler has a tracking cookie to copy out of
        // WebKit.
        CookieManager.getInstance().setCookie(platform.origin(), "RLV_TRACK_S=trk42");
        JSONObject result = page.call("ralnevan.provideConfigs", platform.configs("12023022-abc"));

        assertEquals("jp.ralnevan.am.g12023022.lite", result.getString("package"));
        assertEquals("1.0", result.getString("app_ver"));
        RalnevanSession session = page.webView.getRalnevanSession();
        assertEquals("12023022-abc", session.getClientId());
        assertEquals(platform.url("/connect/authorize"), session.getServerConfig().getAuthorize());
        // Widget endpoints are looked up by name, here "invite", from the endpoint URLs in the
        // configs.
        assertEquals(platform.url("/widget/invite"), session.getServerConfig().getWidgetEndpointUrl("invite"));
        String cookies = CookieManager.getInstance().getCookie(platform.origin());
        // Checked with contains, because this origin also holds the tracking cookie set above.
        assertTrue(cookies, cookies.contains("SP_SDK_GAME_ID=12023022"));
        // the tracking cookie, copied into the session and the context's persistent store
        assertEquals("trk42", session.getTrackingCookie());
        assertEquals("[RLV_TRACK_S=trk42]", page.context().getCookieStore().get(new URI(platform.origin())).toString());
        // first launch: the LAUNCH notification asks the platform for client updates
        GamePage.idleUntil(() -> !platform.requestsTo("/connect/client_updates").isEmpty());
        assertTrue(platform.requestsTo("/connect/client_updates").get(0).getPath().contains("event=launch"));
    }

    @Test
    public void sdkCookiesGoToTheRalnevanOriginAndVcToWidgetAndConnect() throws Exception {
        GamePage page = GamePage.open();
        JSONObject configs = platform.configs("12023022-abc");
        // The same server under the literal loopback host gives a second cookie origin. This keeps
        // the cookies meant for each origin apart.
        String ralnevan = "http://127.0.0.1:" + platform.server.getPort();
        configs.getJSONObject("endpoint_urls").getJSONObject("ralnevan").put("origin", ralnevan);
        page.call("ralnevan.provideConfigs", configs);

        // All SP_SDK_* values land only on the origin given in endpoint_urls.ralnevan.origin. The
        // platform origin, which serves widget and connect, gets SP_SDK_USE_VC=1 alone.
        assertEquals("SP_SDK_TYPE=native-android; SP_SDK_VERSION=1.4.7; SP_SDK_SHELLAPP_VERSION=1.0; "
                + "SP_SDK_GAME_ID=12023022; SP_SDK_USE_VC=1", CookieManager.getInstance().getCookie(ralnevan));
        assertEquals("SP_SDK_USE_VC=1", CookieManager.getInstance().getCookie(platform.origin()));
        // no tracking cookie in WebKit: none in the session
        assertNull(page.webView.getRalnevanSession().getTrackingCookie());
    }

    @Test
    public void launchNotificationOnlyOnFirstLaunchUnlessExplicitCheck() throws Exception {
        GamePage page = GamePage.open();
        // The flag is set on the first page's context before any provideConfigs. The loop below
        // then finds no event=launch request across both opens.
        page.context().setNeedExplicitCheckRalnevanNotification(true);
        page.call("ralnevan.provideConfigs", platform.configs("12023022-abc"));
        // A second open of the page is no longer a first launch.
        page = GamePage.open();
        page.call("ralnevan.provideConfigs", platform.configs("12023022-abc"));

        // the app's own RESUME check runs only when no other check is running
        RalnevanNotification.notifyIfNeeded(page.context(), page.webView, RalnevanNotification.Event.RESUME);
        // The test waits for the RESUME request, so the loop below always checks at least one
        // recorded request.
        GamePage.idleUntil(() -> !platform.requestsTo("/connect/client_updates").isEmpty());
        for (RecordedRequest request : platform.requestsTo("/connect/client_updates")) {
            assertFalse(request.getPath(), request.getPath().contains("event=launch"));
        }
    }

    @Test
    public void paramsMissingAFieldAreLoggedAndStillAnswered() throws Exception {
        GamePage page = GamePage.open();
        // An empty params object still gets the package answer, but it leaves the session
        // uninitialised.
        assertEquals("jp.ralnevan.am.g12023022.lite", page.call("ralnevan.provideConfigs", new JSONObject()).getString("package"));
        assertFalse(page.webView.getRalnevanSession().isInitialized());

        JSONObject configs = platform.configs("12023022-abc");
        // Dropping only "extra" keeps the server config usable, as the authorize check shows. It
        // also makes the handler log an error under its tag.
        configs.remove("extra");
        // The log is cleared so that get(0) below is this call's entry and not one left by the
        // empty-params call.
        ShadowLog.clear();
        assertEquals("jp.ralnevan.am.g12023022.lite", page.call("ralnevan.provideConfigs", configs).getString("package"));
        assertEquals(platform.url("/connect/authorize"), page.webView.getRalnevanSession().getServerConfig().getAuthorize());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("RalnevanProvideConfigs").get(0).type);
    }
}
