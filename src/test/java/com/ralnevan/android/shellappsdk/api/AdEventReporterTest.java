/*
 * Tests AdEventReporter's launch event against the local platform server. The first launch sends a
 * GET to the fire_install endpoint carrying the tracking cookie and the app's details, while later
 * launches answer with the client intent without any request. Other cases check that a missing
 * tracking cookie stops the request, and that failed or malformed answers reach onError and leave
 * the next launch still treated as the first.
 */
package com.ralnevan.android.shellappsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdEventReporterTest {

    /**
     * The answer expected once the install has been reported; it holds the client id and package
     * the tests use.
     */
    private static final String CLIENT_INTENT = "intent://12023022-abc#Intent;scheme=ralnevan-client;package=jp.ralnevan.am.g12023022.lite;end";

    @Rule
    public final PlatformServer platform = new PlatformServer();
    private GamePage page;
    /**
     * Every callback result in arrival order; sendLaunchEvent waits for its own entry by index.
     */
    private final List<String> answers = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        page = GamePage.open();
    }

    private void configs(boolean trackingCookie) {
        if (trackingCookie) {
            // The cookie is set on the server's origin before configs are provided; its value
            // trk42 is expected back as tracking_cookie_in_app_webview.
            CookieManager.getInstance().setCookie(platform.origin(), "RLV_TRACK_S=trk42");
        }
        // call waits for the answer, so the configs are in place before any launch event is sent.
        page.call("ralnevan.provideConfigs", platform.configs("12023022-abc"));
    }

    /** The app sends the launch event; returns the answer: "success launchBrowser url" or "error code description". */
    private String sendLaunchEvent() {
        // Position of the answer this call will produce, e.g. 1 on the first call and 2 on the
        // second.
        final int expected = answers.size() + 1;
        new AdEventReporter(page.context(), page.webView.getRalnevanSession()).sendLaunchEvent(new LaunchEvent(),
                new AdEventReporter.OnSendLaunchEventComplete() {
                    @Override
                    public void onSuccess(boolean launchBrowser, String trackingUrl) {
                        answers.add("success " + launchBrowser + " " + trackingUrl);
                    }

                    @Override
                    public void onError(RalnevanError error) {
                        answers.add("error " + error.getCode() + " " + error.getDescription());
                    }
                });
        // The callbacks can come after a background request, so the looper is idled until this
        // call's answer has been added.
        GamePage.idleUntil(() -> answers.size() == expected);
        return answers.get(expected - 1);
    }

    @Test
    public void firstLaunchFiresInstallAndLaterLaunchesAnswerTheClientIntent() throws Exception {
        configs(true);
        platform.answer("/connect/fire_install", 200, "{\"isLaunchBrowser\":true,\"trackingUrl\":\"http://ad.example/t?c=1\"}");

        assertEquals("success true http://ad.example/t?c=1", sendLaunchEvent());
        assertEquals(1, platform.requestsTo("/connect/fire_install").size());
        HttpUrl url = platform.requestsTo("/connect/fire_install").get(0).getRequestUrl();
        assertEquals("GET", platform.requestsTo("/connect/fire_install").get(0).getMethod());
        assertEquals("12023022-abc", url.queryParameter("client_id"));
        assertEquals("trk42", url.queryParameter("tracking_cookie_in_app_webview"));
        assertEquals("jp.ralnevan.am.g12023022.lite", url.queryParameter("package"));
        assertEquals("ralnevan-shellapp-sdk-android", url.queryParameter("sdk_name"));
        assertEquals(RalnevanContext.getSdkVersion(), url.queryParameter("sdk_version"));
        // idfa must be 36 characters of lowercase hex digits and dashes.
        assertTrue(url.queryParameter("idfa").matches("[0-9a-f-]{36}"));

        // The second launch answers false with the client intent, and the request count stays at
        // one, so no request was made for it.
        assertEquals("success false " + CLIENT_INTENT, sendLaunchEvent());
        assertEquals(1, platform.requestsTo("/connect/fire_install").size());
    }

    @Test
    public void refusedWithoutTrackingCookie() throws Exception {
        configs(false);
        assertEquals("error 10012 Tracking cookie is not ready", sendLaunchEvent());
        // No request is sent while the cookie is missing.
        assertTrue(platform.requestsTo("/connect/fire_install").isEmpty());
    }

    @Test
    public void errorBodiesAndOtherFailuresReachOnErrorAndLeaveTheLaunchFirst() throws Exception {
        configs(true);
        platform.answer("/connect/fire_install", 500, "{\"error\":\"system_error\",\"error_description\":\"db down\"}");
        // A JSON error body is reported as code 10001, with error and error_description joined by
        // a colon.
        assertEquals("error 10001 system_error:db down", sendLaunchEvent());

        platform.answer("/connect/fire_install", 503, "<html>busy</html>");
        // A body that is not JSON falls back to the HTTP status as the code.
        assertTrue(sendLaunchEvent().startsWith("error 503 "));

        platform.answer("/connect/fire_install", 200, "{\"trackingUrl\":\"http://ad.example/t\"}");
        // A 200 answer without isLaunchBrowser is also reported as an error.
        assertTrue(sendLaunchEvent().startsWith("error 10004 "));

        platform.answer("/connect/fire_install", 200, "{\"isLaunchBrowser\":false,\"trackingUrl\":\"http://ad.example/t\"}");
        // After three failures the launch is still the first, so a request is made; four requests
        // in all show that no failure counted as a reported install.
        assertEquals("success false " + CLIENT_INTENT, sendLaunchEvent());
        assertEquals(4, platform.requestsTo("/connect/fire_install").size());
    }
}
