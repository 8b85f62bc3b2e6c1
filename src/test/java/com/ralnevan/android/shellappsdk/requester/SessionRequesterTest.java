/*
 * Runs a consent authorization against error answers from the session_token and session endpoints.
 * It checks the error and error_description that the bridge answers. setUp answers JSON-RPC, opens
 * a page that is not logged in, and sets the session API answers through
 * OAuthAuthorizationHandlerTest's helpers. Each test then answers one endpoint with an error or a
 * badly signed body. The consent helper sends the call, passes through the browser step when
 * needed, and waits for the answer.
 */
package com.ralnevan.android.shellappsdk.requester;

import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.browserReturns;
import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.open;
import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.sessionApisAnswer;
import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session token and session APIs' error answers, as the consent flow meets them. */
@RunWith(RobolectricTestRunner.class)
public class SessionRequesterTest {

    private static final String OAUTH_ERROR = "{\"error\":\"invalid_client\",\"error_description\":\"unknown client\"}";
    @Rule
    public final PlatformServer platform = new PlatformServer();
    private GamePage page;

    @Before
    public void setUp() throws Exception {
        platform.answer("/api/v2/jsonrpc", 200, "{\"jsonrpc\":\"2.0\",\"result\":{}}");
        page = open(platform, false, false, null, null);
        sessionApisAnswer(platform);
    }

    private JSONObject consent(boolean throughBrowser) throws Exception {
        // send returns the callback id without waiting, so a browser step can be completed before
        // await.
        String id = page.send("ralnevan.oauth.authorization", new JSONObject().put("prompt", "consent"));
        if (throughBrowser) {
            GamePage.idleUntil(() -> shadowOf(page.activity).getNextStartedActivity() != null);
            // The browser returns a fragment with tokens, as the consent flow's redirect would.
            browserReturns(page, "access_token=AT2&id_token=IDT&session_state=SS2");
        }
        return page.await(id);
    }

    @Test
    public void sessionTokenErrors() throws Exception {
        // An OAuth-shaped error body on a 401 passes its error and description through unchanged.
        platform.answer("/connect/session_token", 401, OAUTH_ERROR);
        JSONObject result = consent(false);
        assertEquals("invalid_client", result.getString("error"));
        assertEquals("unknown client", result.getString("error_description"));

        // The body is signed with "other-secret", which the client does not accept, so the JWT
        // check fails. That becomes internal_error carrying the exception text.
        platform.answer("/connect/session_token", 200, sign("other-secret",
                new JSONObject().put("jwk", new JSONObject().put("kid", "K1").put("k", "session-secret"))));
        result = consent(false);
        assertEquals("internal_error", result.getString("error"));
        assertEquals("com.ralnevan.android.shellappsdk.util.JWT$FormatException: failed to verify jwt", result.getString("error_description"));
    }

    @Test
    public void sessionErrors() throws Exception {
        platform.answer("/connect/session", 400, OAUTH_ERROR);
        // On /connect/session, an OAuth-shaped error body passes its error through. A 503 with a
        // different body becomes internal_error.
        assertEquals("invalid_client", consent(true).getString("error"));
        platform.answer("/connect/session", 503, "{\"message\":\"maintenance\"}");
        assertEquals("internal_error", consent(true).getString("error"));

        // A session answer that fails verification leaves no user id and keeps the session
        // unconnected.
        platform.answer("/connect/session", 200, sign("other-secret", new JSONObject().put("sub", "user9")));
        JSONObject result = consent(true);
        assertEquals("com.ralnevan.android.shellappsdk.util.JWT$FormatException: failed to verify jwt", result.getString("error_description"));
        assertEquals(null, page.webView.getRalnevanSession().getUserId());
        assertFalse(page.webView.getRalnevanSession().getFlags().isConnected());
    }
}
