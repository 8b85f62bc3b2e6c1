/*
 * Checks four bridge calls that end a player's session and what each one clears.
 * ralnevan.oauth.logout, through the uninstall page, drops the login flag and access token but
 * keeps the user id and cookies. ralnevan.ui.openExternalAuth, through the logout page, and
 * ralnevan.session.sync also clear the user id, the session state and both cookie stores.
 * ralnevan.session.reset forgets the user in storage as well. setUp uses the OAuth test's open to
 * start a logged-in, connected player user9 with session_state SS1, and plants an SID cookie in
 * both the WebView CookieManager and the SDK's own cookie store, so the tests can see which store
 * gets cleared; after each logout except reset, a consent sign-in must work again.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.CLIENT_ID;
import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.browserReturns;
import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.dialogNavigates;
import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.open;
import static com.ralnevan.android.shellappsdk.bridge_handler.OAuthAuthorizationHandlerTest.sessionApisAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.CookieManager;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutHandlerTest {

    @Rule
    public final PlatformServer platform = new PlatformServer();
    private GamePage page;
    private RalnevanSession session;

    @Before
    public void setUp() throws Exception {
        // Every JSON-RPC request gets an empty result, so the requests a logout sends succeed, and
        // uninstallPageLogsOut can read the body it sent.
        platform.answer("/api/v2/jsonrpc", 200, "{\"jsonrpc\":\"2.0\",\"result\":{}}");
        page = open(platform, true, true, "user9", "SS1");
        session = page.webView.getRalnevanSession();
        session.setAccessToken("AT1");
        // The CookieManager value is set as the raw text SID=abc=1, and the tests only check
        // whether SID=abc appears in it.
        CookieManager.getInstance().setCookie(platform.origin(), "SID=abc=1");
        // The same cookie goes into the java.net store held by page.context(), scoped to the
        // platform host and path / with a 3600-second max age, so it has not expired when it is
        // read.
        HttpCookie cookie = new HttpCookie("SID", "abc");
        cookie.setDomain(Uri.parse(platform.origin()).getHost());
        cookie.setPath("/");
        cookie.setMaxAge(3600);
        page.context().getCookieStore().addAll(new URI(platform.origin()), Collections.singletonList(cookie));
    }

    /**
     * Waits until a WidgetDialog is both the latest dialog and showing, because the logout opens
     * it from queued work; the test then fails unless the base URL and package parameter match.
     */
    private WidgetDialog dialogOpened(String path) {
        GamePage.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WidgetDialog && ShadowDialog.getLatestDialog().isShowing());
        WidgetDialog dialog = (WidgetDialog) ShadowDialog.getLatestDialog();
        Uri loaded = Uri.parse(shadowOf(dialog.getWebView()).getLastLoadedUrl());
        assertEquals(platform.url(path), loaded.buildUpon().clearQuery().toString());
        assertEquals("jp.ralnevan.am.g12023022.lite", loaded.getQueryParameter("package"));
        return dialog;
    }

    @Test
    public void uninstallPageLogsOut() throws Exception {
        // The state sent with the call comes back both in the callback URL and in the answer.
        String id = page.send("ralnevan.oauth.logout", new JSONObject().put("state", "st"));
        WidgetDialog dialog = dialogOpened("/connect/uninstall");

        // The dialog's client takes the uninstall callback for this client id, and that ends the
        // call.
        assertTrue(dialogNavigates(dialog, "ralnevan-client://" + CLIENT_ID + "/uninstall_response_callback?state=st"));
        JSONObject result = page.await(id);

        assertEquals("st", result.getString("state"));
        assertFalse(dialog.isShowing());
        assertFalse(session.getFlags().isLoggedIn());
        assertNull(session.getAccessToken());
        // Uninstall keeps the user id and the SID cookie, unlike the logout page.
        assertEquals("user9", session.getUserId());
        // The first request to the JSON-RPC endpoint carries "state":false in its body.
        assertTrue(platform.requestsTo("/api/v2/jsonrpc").get(0).getBody().readUtf8().contains("\"state\":false"));
        assertTrue(CookieManager.getInstance().getCookie(platform.origin()).contains("SID=abc"));
        assertConsentOpensTheBrowser();
    }

    /** After a logout, the page's consent sign-in starts the browser sign-in again, and the player signs in. */
    private void assertConsentOpensTheBrowser() throws Exception {
        // The session APIs must answer before the browser flow starts, because the consent URL
        // carries the key id from the session token.
        sessionApisAnswer(platform);
        String id = page.send("ralnevan.oauth.authorization", new JSONObject().put("prompt", "consent"));
        GamePage.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivity() != null);
        Uri consent = shadowOf(page.activity).getNextStartedActivity().getData();
        assertEquals(platform.url("/connect/session_check"), consent.buildUpon().clearQuery().toString());
        browserReturns(page, "access_token=AT2&id_token=IDT&session_state=SS2");
        assertEquals("AT2", page.await(id).getString("access_token"));
        // Both flags come back only after the browser callback has been handled.
        assertTrue(session.getFlags().isLoggedIn() && session.getFlags().isConnected());
    }

    @Test
    public void closedUninstallPageIsUserCanceled() throws Exception {
        String id = page.send("ralnevan.oauth.logout", new JSONObject());
        WidgetDialog dialog = dialogOpened("/connect/uninstall");
        // On the uninstall page, close answers user_canceled at the top level and leaves the
        // player logged in.
        dialog.findViewById(page.activity.getResources().getIdentifier("ralnevan_sas_dialog_close", "id", page.activity.getPackageName())).performClick();

        assertEquals("user_canceled", page.await(id).getString("error"));
        assertTrue(session.getFlags().isLoggedIn());
    }

    @Test
    public void logoutPageLogsOutAndClearsData() throws Exception {
        // openExternalAuth opens the logout page rather than a sign-in page.
        String id = page.send("ralnevan.ui.openExternalAuth", new JSONObject().put("state", "st"));
        WidgetDialog dialog = dialogOpened("/connect/logout");

        assertTrue(dialogNavigates(dialog, "ralnevan-client://" + CLIENT_ID + "/logout_response_callback?state=st"));
        JSONObject result = page.await(id);

        assertEquals("st", result.getString("state"));
        assertLoggedOutWithDataCleared();
    }

    @Test
    public void sessionSyncLogsOutWithDataCleared() throws Exception {
        // The test waits for the one JSON-RPC request and for the token to be cleared; the sync
        // call itself is left unanswered.
        String id = page.send("ralnevan.session.sync", new JSONObject());
        GamePage.idleUntil(() -> platform.requestsTo("/api/v2/jsonrpc").size() == 1);
        GamePage.idleUntil(() -> session.getAccessToken() == null);

        assertTrue(page.unanswered(id));
        assertLoggedOutWithDataCleared();
    }

    /**
     * Shared end state for the logout page and sync: the SID cookie must be gone from the
     * CookieManager (a null value counts as gone) and the SDK's cookie store must be empty, before
     * a fresh consent sign-in is tried.
     */
    private void assertLoggedOutWithDataCleared() throws Exception {
        assertFalse(session.getFlags().isLoggedIn());
        assertNull(session.getAccessToken());
        assertNull(session.getUserId());
        assertNull(session.getSessionState());
        String cookies = CookieManager.getInstance().getCookie(platform.origin());
        assertTrue(cookies, cookies == null || !cookies.contains("SID=abc"));
        assertTrue(page.context().getCookieStore().getCookies().isEmpty());
        assertConsentOpensTheBrowser();
    }

    @Test
    public void sessionResetForgetsTheUser() throws Exception {
        // Reset answers at once with an empty object.
        String id = page.send("ralnevan.session.reset", new JSONObject());
        assertEquals("{}", page.await(id).toString());

        assertFalse(session.getFlags().isLoggedIn() || session.getFlags().isConnected());
        assertNull(session.getAccessToken());
        assertNull(session.getUserId());
        // A new session object built on the activity reads what was stored, which shows that the
        // reset reached storage and not only the live session object.
        RalnevanSession stored = new RalnevanSession(page.activity, "ua");
        assertFalse(stored.getFlags().isLoggedIn());
        assertNull(stored.getUserId());
    }
}
