/*
 * Checks that the debug session-expiry call sends the stored cookies to the platform, clears the
 * page's cookie store and reports the server's reply through the callback. A `PlatformServer` rule
 * supplies canned HTTP answers, and each test waits on the shared `outcome` slot until the
 * callback fills it.
 */
package com.ralnevan.android.shellappsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;
import com.ralnevan.android.shellappsdk.RalnevanError;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugHelperTest {

    @Rule
    public final PlatformServer platform = new PlatformServer();
    private GamePage page;
    /**
     * A one-slot array lets the anonymous callback store its result. It holds either the response
     * `String` or a `RalnevanError`, and tests poll until it is non-null.
     */
    private final Object[] outcome = new Object[1];
    private final DebugHelper.OnComplete callback = new DebugHelper.OnComplete() {
        @Override
        public void onSuccess(String response) {
            outcome[0] = response;
        }

        @Override
        public void onError(RalnevanError error) {
            outcome[0] = error;
        }
    };

    @Before
    public void setUp() throws Exception {
        page = GamePage.open();
        // Configs must be provided before any call so that the session and the platform endpoints
        // exist.
        page.call("ralnevan.provideConfigs", platform.configs("12023022-abc"));
    }

    @Test
    public void expireSessionExpiresTheStoredCookies() throws Exception {
        HttpCookie cookie = new HttpCookie("SID", "abc");
        cookie.setDomain(new URI(platform.origin()).getHost());
        cookie.setPath("/");
        cookie.setMaxAge(3600);
        // The cookie is stored under the platform origin so that `expireSession` can find it and
        // attach it to its request.
        page.context().getCookieStore().addAll(new URI(platform.origin()), Collections.singletonList(cookie));
        platform.answer("/debug/session/expire", 200, "expired");

        DebugHelper.expireSession(page.context(), page.webView.getRalnevanSession(), callback);
        GamePage.idleUntil(() -> outcome[0] != null);

        assertEquals("expired", outcome[0]);
        assertEquals("SID=abc", platform.requestsTo("/debug/session/expire").get(0).getHeader("Cookie"));
        // After a 200 answer the stored cookies are gone as well.
        assertTrue(page.context().getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void failureReachesOnError() throws Exception {
        platform.answer("/debug/session/expire", 500, "down");

        DebugHelper.expireSession(page.context(), page.webView.getRalnevanSession(), callback);
        GamePage.idleUntil(() -> outcome[0] != null);

        // The HTTP status of the failed answer becomes the error code.
        assertEquals(500, ((RalnevanError) outcome[0]).getCode());
    }
}
