/*
 * Covers the ralnevan.oauth.authorization bridge call. With prompt none it follows the authorize
 * redirects over HTTP and saves the token. With prompt consent it goes through the system browser
 * when the player is not logged in, and through a connect dialog when the player is logged in but
 * not connected. Bad input or missing configs end in errors. The public static helpers are shared
 * with the logout and easy-registration tests: open seeds the stored session before the page
 * starts, the answer helpers queue platform responses, and browserReturns and dialogNavigates
 * deliver callbacks the way Android and the WebView would. Signed JWTs tie the steps together: the
 * session_token answer is signed with the client secret, and the session answer is signed with the
 * key that session_token hands out.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OAuthAuthorizationHandlerTest {

    /**
     * Client id placed in the configs; each callback URL host in these tests is built from it.
     */
    public static final String CLIENT_ID = "12023022-abc";
    @Rule
    public final PlatformServer platform = new PlatformServer();

    @Before
    public void setUp() throws Exception {
        // Empty JSON-RPC results let the requests made after sign-in succeed; the immediate-flow
        // test counts two of them.
        platform.answer("/api/v2/jsonrpc", 200, "{\"jsonrpc\":\"2.0\",\"result\":{}}");
    }

    /** The app as a player left it last time (login, connected, user id, session_state), started, and the page's configs. */
    public static GamePage open(PlatformServer platform, boolean login, boolean connected, String userId, String sessionState) {
        // Written with commit, which is synchronous, so the values are stored before GamePage.open
        // starts the SDK; a null userId or sessionState passed to putString acts as removing that
        // key.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ralnevan.android.shellappsdk.storage.session", Context.MODE_PRIVATE)
                .edit().putBoolean("login", login).putBoolean("connected", connected)
                .putString("user_id", userId).putString("session_state", sessionState).commit();
        GamePage page = GamePage.open();
        page.call("ralnevan.provideConfigs", platform.configs(CLIENT_ID));
        return page;
    }

    /** The authorize endpoint ends at the SDK's redirect URI with this fragment. */
    public static void authorizeAnswers(PlatformServer platform, String fragment) {
        // Two hops: authorize redirects to check, and check redirects to the app's redirect URI
        // with the result in the fragment, so the immediate flow must follow both hops and read
        // the fragment, which an HTTP client never sends to a server.
        platform.answer("/connect/authorize", new MockResponse().setResponseCode(302).setHeader("Location", platform.url("/connect/check")));
        platform.answer("/connect/check", new MockResponse().setResponseCode(302)
                .setHeader("Location", platform.url("/android/redirect") + "#" + fragment));
    }

    /**
     * HS256 with the secret's UTF-8 bytes as the key; the tests verify with the same bytes.
     */
    public static String sign(String secret, JSONObject claims) throws Exception {
        return new JWT(new JSONObject().put("alg", "HS256"), claims).sign(secret.getBytes("UTF-8"));
    }

    /** The session token and session APIs as a sign-in server answers them. */
    public static void sessionApisAnswer(PlatformServer platform) throws Exception {
        // The session_token answer is signed with the client secret and hands out key K1 with
        // secret session-secret; the session answer is signed with that key and names user9,
        // session_state SS2 and one SID cookie for the platform origin.
        platform.answer("/connect/session_token", 200, sign(PlatformServer.clientSecret(),
                new JSONObject().put("jwk", new JSONObject().put("kid", "K1").put("k", "session-secret"))));
        platform.answer("/connect/session", 200, sign("session-secret", new JSONObject().put("sub", "user9")
                .put("session", new JSONObject().put("url", platform.origin()).put("session_state", "SS2")
                        .put("cookies", new JSONArray().put(new JSONObject().put("name", "SID").put("value", "abc").put("maxAge", 3600))))));
    }

    /** The browser hands the callback back to the app, as Android delivers it to GameActivity. */
    public static void browserReturns(GamePage page, String query) {
        // Delivered through controller.newIntent, which calls the running activity's onNewIntent.
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("ralnevan-client://" + CLIENT_ID + "/authorization_response_callback?" + query)));
    }

    /** The dialog's page navigates to a URL, as the WebView asks its client. */
    public static boolean dialogNavigates(WidgetDialog dialog, String url) {
        // True means the SDK took the URL as a callback; false leaves the load to the WebView.
        return shadowOf(dialog.getWebView()).getWebViewClient().shouldOverrideUrlLoading(dialog.getWebView(), url);
    }

    @Test
    public void immediateFlowFollowsRedirectsAndSavesToken() throws Exception {
        GamePage page = open(platform, true, true, "user9", null);
        authorizeAnswers(platform, "access_token=AT1&session_state=SS1&state=st");

        // call waits for the answer, which works here because prompt none does everything over
        // HTTP without a dialog or a browser.
        JSONObject result = page.call("ralnevan.oauth.authorization", new JSONObject().put("prompt", "none").put("state", "st"));

        assertEquals("AT1", result.getString("access_token"));
        assertEquals("SS1", result.getString("session_state"));
        // The state, prompt and package given to the bridge are forwarded on the authorize
        // request.
        Uri sent = Uri.parse(platform.requestsTo("/connect/authorize").get(0).getRequestUrl().toString());
        assertEquals("st", sent.getQueryParameter("state"));
        assertEquals("none", sent.getQueryParameter("prompt"));
        assertEquals("jp.ralnevan.am.g12023022.lite", sent.getQueryParameter("package"));
        // A single request to check shows that the second redirect was followed.
        assertEquals(1, platform.requestsTo("/connect/check").size());
        RalnevanSession session = page.webView.getRalnevanSession();
        assertEquals("AT1", session.getAccessToken());
        assertEquals("SS1", session.getSessionState());
        // Two JSON-RPC requests follow the sign-in; their bodies are joined so the assertion holds
        // in either order.
        GamePage.idleUntil(() -> platform.requestsTo("/api/v2/jsonrpc").size() == 2);
        String rpc = platform.requestsTo("/api/v2/jsonrpc").get(0).getBody().readUtf8() + platform.requestsTo("/api/v2/jsonrpc").get(1).getBody().readUtf8();
        assertTrue(rpc, rpc.contains("\"config\":{\"state\":true}") && rpc.contains("remotenotification.updateToken"));
    }

    @Test
    public void backInTheGameWithoutTheCallbackCancelsTheConsent() throws Exception {
        GamePage page = open(platform, false, false, null, null);
        sessionApisAnswer(platform);
        String id = page.send("ralnevan.oauth.authorization", new JSONObject().put("prompt", "consent"));
        GamePage.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivity() != null);

        // Pausing and resuming the activity without a callback intent ends the waiting call with
        // user_canceled.
        page.controller.pause().resume();

        assertEquals("user_canceled", page.await(id).getString("error"));
    }

    @Test
    public void consentFlowLogsInThroughTheBrowser() throws Exception {
        GamePage page = open(platform, false, false, null, null);
        sessionApisAnswer(platform);

        String id = page.send("ralnevan.oauth.authorization", new JSONObject().put("prompt", "consent").put("state", "st"));
        GamePage.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivity() != null);
        // The browser opens session_check; its redirect_uri carries the session token's key id K1,
        // and the session_token request itself must verify against the client secret.
        Uri consent = shadowOf(page.activity).getNextStartedActivity().getData();
        assertEquals(platform.url("/connect/session_check"), consent.buildUpon().clearQuery().toString());
        assertEquals("K1", Uri.parse(consent.getQueryParameter("redirect_uri")).getQueryParameter("session_token_kid"));
        JWT sessionToken = JWT.parse(platform.requestsTo("/connect/session_token").get(0).getBody().readUtf8());
        assertTrue(sessionToken.verify(PlatformServer.clientSecret().getBytes("UTF-8")));

        // The callback query fills the answer, and the id_token is sent on as login_hint in the
        // signed session request, whose answer sets the user id, the SID cookie in both stores,
        // and both flags.
        browserReturns(page, "access_token=AT2&id_token=IDT&session_state=SS2&state=st");
        JSONObject result = page.await(id);

        assertEquals("AT2", result.getString("access_token"));
        assertEquals("SS2", result.getString("session_state"));
        JWT session = JWT.parse(platform.requestsTo("/connect/session").get(0).getBody().readUtf8());
        assertTrue(session.verify("session-secret".getBytes("UTF-8")));
        assertEquals("IDT", session.getClaimsSet().getString("login_hint"));
        RalnevanSession s = page.webView.getRalnevanSession();
        assertEquals("user9", s.getUserId());
        assertEquals("AT2", s.getAccessToken());
        assertTrue(s.getFlags().isLoggedIn() && s.getFlags().isConnected());
        assertTrue(CookieManager.getInstance().getCookie(platform.origin()).contains("SID=abc"));
        assertEquals("SID", page.context().getCookieStore().getCookies().get(0).getName());
    }

    @Test
    public void consentWhenNotConnectedOpensTheConnectDialog() throws Exception {
        GamePage page = open(platform, true, false, "user9", null);
        // Logged in but not connected, with consent_required queued as the check answer: the
        // handler shows the authorize page with prompt=consent in a dialog instead of the browser.
        authorizeAnswers(platform, "error=consent_required&state=st");

        String id = page.send("ralnevan.oauth.authorization", new JSONObject().put("prompt", "consent").put("state", "st"));
        GamePage.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WidgetDialog);
        WidgetDialog dialog = (WidgetDialog) ShadowDialog.getLatestDialog();
        Uri loaded = Uri.parse(shadowOf(dialog.getWebView()).getLastLoadedUrl());
        assertEquals("consent", loaded.getQueryParameter("prompt"));
        assertEquals(platform.url("/connect/authorize"), loaded.buildUpon().clearQuery().toString());

        // In the dialog the callback arrives as a navigation rather than through the browser, and
        // it closes the dialog.
        assertTrue(dialogNavigates(dialog, "ralnevan-client://" + CLIENT_ID + "/authorization_response_callback?access_token=AT3&session_state=SS3"));
        JSONObject result = page.await(id);

        assertEquals("AT3", result.getString("access_token"));
        assertFalse(dialog.isShowing());
        RalnevanSession s = page.webView.getRalnevanSession();
        assertEquals("AT3", s.getAccessToken());
        assertTrue(s.getFlags().isLoggedIn() && s.getFlags().isConnected());

        // closed by the player
        id = page.send("ralnevan.oauth.authorization", new JSONObject().put("prompt", "consent"));
        // Waits for a different dialog, because the first one stays the latest dialog until the
        // second one shows.
        GamePage.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        WidgetDialog second = (WidgetDialog) ShadowDialog.getLatestDialog();
        second.findViewById(page.activity.getResources().getIdentifier("ralnevan_sas_dialog_close", "id", page.activity.getPackageName())).performClick();
        assertEquals("user_canceled", page.await(id).getString("error"));
    }

    @Test
    public void immediateErrorsSetTheSessionFlags() throws Exception {
        GamePage page = open(platform, true, true, "user9", null);
        RalnevanSession s = page.webView.getRalnevanSession();
        JSONObject none = new JSONObject().put("prompt", "none");

        // Answers are queued in turn: consent_required keeps login but clears connected,
        // login_required clears both, and a token sets both again.
        authorizeAnswers(platform, "error=consent_required");
        assertEquals("consent_required", page.call("ralnevan.oauth.authorization", none).getString("error"));
        assertTrue(s.getFlags().isLoggedIn());
        assertFalse(s.getFlags().isConnected());

        authorizeAnswers(platform, "error=login_required");
        assertEquals("login_required", page.call("ralnevan.oauth.authorization", none).getString("error"));
        assertFalse(s.getFlags().isLoggedIn() || s.getFlags().isConnected());

        authorizeAnswers(platform, "access_token=AT1&session_state=SS1");
        assertEquals("AT1", page.call("ralnevan.oauth.authorization", none).getString("access_token"));
        assertTrue(s.getFlags().isLoggedIn() && s.getFlags().isConnected());
    }

    @Test
    public void changedSessionStateOrNoUserIdAnswersLoginRequired() throws Exception {
        // The stored session_state SS-old differs from the returned SS-new, so the call answers
        // login_required and the user id and token are cleared.
        GamePage page = open(platform, true, true, "user9", "SS-old");
        authorizeAnswers(platform, "access_token=AT1&session_state=SS-new");

        JSONObject result = page.call("ralnevan.oauth.authorization", new JSONObject().put("prompt", "none"));

        assertEquals("login_required", result.getString("error"));
        RalnevanSession s = page.webView.getRalnevanSession();
        assertFalse(s.getFlags().isLoggedIn());
        assertEquals(null, s.getUserId());
        assertEquals(null, s.getAccessToken());

        // With both flags set again but no user id stored, the handler refuses with the
        // description userId is not set, and no token is saved.
        s.getFlags().setStatus(true, true);
        result = page.call("ralnevan.oauth.authorization", new JSONObject().put("prompt", "none"));
        assertEquals("login_required", result.getString("error"));
        assertEquals("userId is not set", result.getString("error_description"));
        assertEquals(null, s.getAccessToken());
    }

    @Test
    public void invalidPromptAndUnpreparedConfigAreErrors() throws Exception {
        // Without provideConfigs, both authorization and easyRegistration fail with the same
        // description.
        GamePage page = GamePage.open();
        JSONObject result = page.call("ralnevan.oauth.authorization", new JSONObject().put("prompt", "none"));
        assertEquals("ServerConfig is not prepared", result.getString("error_description"));
        result = page.call("ralnevan.oauth.easyRegistration", new JSONObject());
        assertEquals("ServerConfig is not prepared", result.getString("error_description"));

        page.call("ralnevan.provideConfigs", platform.configs(CLIENT_ID));
        // prompt login is rejected as internal_error, and no authorize request is made.
        result = page.call("ralnevan.oauth.authorization", new JSONObject().put("prompt", "login"));
        assertEquals("internal_error", result.getString("error"));
        assertEquals("invalid prompt value = login", result.getString("error_description"));
        assertTrue(platform.requestsTo("/connect/authorize").isEmpty());
    }
}
