/*
 * Tests ralnevan.oauth.easyRegistration. A player with no stored login is sent through the browser
 * to session_check, whose redirect_uri points to easy_registration with a register_token JWT. A
 * logged-in, connected player is authorized at once over HTTP without a session_token request. It
 * reuses the OAuth test's helpers, so the session APIs and redirects are answered as in that test.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.authorizeAnswers;
import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.browserReturns;
import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.open;
import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.sessionApisAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.JWT;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OAuthEasyRegistrationHandlerTest {

    @Rule
    public final PlatformServer platform = new PlatformServer();

    @Before
    public void setUp() throws Exception {
        // Lets the JSON-RPC requests after sign-in succeed.
        platform.answer("/api/v2/jsonrpc", 200, "{\"jsonrpc\":\"2.0\",\"result\":{}}");
    }

    @Test
    public void registersThroughTheBrowser() throws Exception {
        GamePage page = open(platform, false, false, null, null);
        sessionApisAnswer(platform);

        String id = page.send("ralnevan.oauth.easyRegistration", new JSONObject().put("nickname", "Taro").put("state", "st"));
        GamePage.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivity() != null);
        Uri consent = shadowOf(page.activity).getNextStartedActivity().getData();
        // The registration page is reached through the redirect_uri of the session_check URL, not
        // opened directly.
        Uri register = Uri.parse(consent.getQueryParameter("redirect_uri"));
        assertEquals(platform.url("/connect/easy_registration"), register.buildUpon().clearQuery().toString());
        // The register token is signed with session-secret, the key the session_token answer
        // handed out, and carries the nickname and the platform origin as its audience.
        JWT token = JWT.parse(register.getQueryParameter("register_token"));
        assertTrue(token.verify("session-secret".getBytes("UTF-8")));
        assertEquals("Taro", token.getClaimsSet().getString("nickname"));
        assertEquals(platform.origin(), token.getClaimsSet().getString("aud"));

        // The return then completes like the consent flow: the answer comes from the callback
        // query and the user id from the session API.
        browserReturns(page, "access_token=AT2&id_token=IDT&session_state=SS2&state=st");
        JSONObject result = page.await(id);

        assertEquals("AT2", result.getString("access_token"));
        assertEquals("SS2", result.getString("session_state"));
        RalnevanSession s = page.webView.getRalnevanSession();
        assertEquals("user9", s.getUserId());
        assertTrue(s.getFlags().isLoggedIn() && s.getFlags().isConnected());
    }

    @Test
    public void loggedInAuthorizesImmediately() throws Exception {
        GamePage page = open(platform, true, true, "user9", null);
        authorizeAnswers(platform, "access_token=AT1&session_state=SS1");

        JSONObject result = page.call("ralnevan.oauth.easyRegistration", new JSONObject());

        assertEquals("AT1", result.getString("access_token"));
        // The absence of any session_token request shows the browser path was skipped.
        assertTrue(platform.requestsTo("/connect/session_token").isEmpty());
    }
}
