/*
 * Checks that a sign-in finished through the OAuth authorization bridge command survives the
 * page's activity being paused, stopped and destroyed. A freshly opened page's session must still
 * report logged in and connected, with the new token, session state and user id. The page and
 * server helpers come from OAuthAuthorizationHandlerTest.
 */
package com.ralnevan.android.shellappsdk.session;

import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.browserReturns;
import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.open;
import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.sessionApisAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RalnevanSessionTest {

    @Rule
    public final PlatformServer platform = new PlatformServer();

    @Before
    public void setUp() throws Exception {
        // Set before any page opens, so the JSON-RPC path has an answer from the start: an empty
        // result object.
        platform.answer("/api/v2/jsonrpc", 200, "{\"jsonrpc\":\"2.0\",\"result\":{}}");
    }

    @Test
    public void signInOutlivesARestart() throws Exception {
        GamePage page = open(platform, false, false, null, null);
        sessionApisAnswer(platform);
        String id = page.send("ralnevan.oauth.authorization", new JSONObject().put("prompt", "consent"));
        // Waits until the command has started another activity, so the redirect below arrives
        // after the sign-in request.
        GamePage.idleUntil(() -> shadowOf(page.activity).getNextStartedActivity() != null);
        browserReturns(page, "access_token=AT2&id_token=IDT&session_state=SS2");
        page.await(id);
        // Destroying the activity ends the first page, so the page opened below can only see the
        // sign-in through what the session kept.
        page.controller.pause().stop().destroy();

        RalnevanSession session = GamePage.open().webView.getRalnevanSession();

        assertTrue(session.getFlags().isLoggedIn() && session.getFlags().isConnected());
        assertEquals("AT2", session.getAccessToken());
        assertEquals("SS2", session.getSessionState());
        // user9 does not appear in the redirect fragment, so the user id must come from the
        // answers set by sessionApisAnswer.
        assertEquals("user9", session.getUserId());
    }
}
