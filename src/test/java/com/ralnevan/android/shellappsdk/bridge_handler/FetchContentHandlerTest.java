/*
 * Drives the ralnevan.ui.fetchContent bridge call from a game page through a WidgetDialog under
 * Robolectric, and checks each way the call can end: a page event sent back through the dialog's
 * JSBridge, an error event, a connect callback URL caught by the dialog's WebViewClient, the close
 * button, and a finishing activity. Most tests send the call with page.send, which returns an id,
 * let the main looper run so the dialog shows, act on the dialog, and then read the answer with
 * page.await(id). setUp gives the page its configs before any call, because the expected dialog
 * URLs and the callback client id come from them.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;
import com.ralnevan.android.shellappsdk.webkit.JSBridge;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FetchContentHandlerTest {

    /**
     * Event name the widget page raises through the dialog's bridge; the tests pass a JSON payload
     * with it and a distinct third argument (w1, w2).
     */
    private static final String EVENT = "ralnevan.ui.invokeWidgetServiceCallback";

    /**
     * Serves the platform endpoints for each test; its url() and configs() supply the expected
     * dialog URLs and the page configs.
     */
    @Rule
    public final PlatformServer platform = new PlatformServer();
    private GamePage page;

    @Before
    public void setUp() throws Exception {
        page = GamePage.open();
        // The configs carry client id 12023022-abc, which is the host the user_upgrade callback
        // URLs below must match.
        page.call("ralnevan.provideConfigs", platform.configs("12023022-abc"));
    }

    /**
     * Runs pending main-looper work first, so a dialog shown by queued work exists before it is
     * read; the result is null if no dialog was shown.
     */
    private static WidgetDialog shownDialog() {
        GamePage.idle();
        return (WidgetDialog) ShadowDialog.getLatestDialog();
    }

    private static JSBridge bridgeOf(WidgetDialog dialog) {
        // Looks up the object the dialog registered on its WebView under the RalnevanJSBridge
        // name, so a test can call into it as the widget page's script would.
        return (JSBridge) shadowOf(dialog.getWebView()).getJavascriptInterface("RalnevanJSBridge");
    }

    @Test
    public void widgetServiceOpensItsUrlAndEndsWithThePageEvent() throws Exception {
        String id = page.send("ralnevan.ui.fetchContent", new JSONObject().put("service", "invite")
                .put("message", "join me").put("client_origin_uri", "http://game.example"));
        WidgetDialog dialog = shownDialog();
        // The query is stripped before the base URL is compared, so parameter order does not
        // matter; the sorted TreeSet then checks that there are exactly three parameters, which
        // shows that client_origin_uri is not forwarded.
        Uri url = Uri.parse(shadowOf(dialog.getWebView()).getLastLoadedUrl());
        assertEquals(platform.url("/widget/invite"), url.buildUpon().clearQuery().toString());
        assertEquals("join me", url.getQueryParameter("message"));
        assertEquals("ralnevan-shellapp-sdk-android", url.getQueryParameter("sdk_name"));
        assertEquals("[message, sdk_name, sdk_version]", new TreeSet<String>(url.getQueryParameterNames()).toString());

        // The event payload becomes the page's answer unchanged and closes the dialog.
        bridgeOf(dialog).call(EVENT, "{\"invited\":\"3\"}", "w1");
        assertEquals("{\"invited\":\"3\"}", page.await(id).toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anErrorEventEndsItWithTheErrorAndLaterEventsAreRefused() throws Exception {
        String id = page.send("ralnevan.ui.fetchContent", new JSONObject().put("service", "invite"));
        WidgetDialog dialog = shownDialog();
        JSBridge bridge = bridgeOf(dialog);
        bridge.call(EVENT, "{\"error\":\"invalid_request\",\"error_description\":\"no friends\"}", "w1");
        assertEquals("no friends", page.await(id).getString("error_description"));
        // Remembers the last script run in the game page, which is how the answer reached it; if
        // the later event answered again, this value would change.
        String answer = shadowOf(page.webView).getLastEvaluatedJavascript();

        bridge.call(EVENT, "{\"invited\":\"3\"}", "w2");
        GamePage.idle();
        assertEquals(answer, shadowOf(page.webView).getLastEvaluatedJavascript());
        // Checks only that the dialog's WebView last ran a script containing invalid_request,
        // while the game page's last script stays the earlier answer.
        assertTrue(shadowOf(dialog.getWebView()).getLastEvaluatedJavascript().contains("invalid_request"));
    }

    @Test
    public void userUpgradeOpensConnectAndEndsAtItsCallback() throws Exception {
        String id = page.send("ralnevan.ui.fetchContent", new JSONObject().put("service", "user_upgrade"));
        WidgetDialog dialog = shownDialog();
        WebView webView = dialog.getWebView();
        Uri url = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals(platform.url("/connect/user_upgrade"), url.buildUpon().clearQuery().toString());
        // The package parameter is the same value the logout and authorization tests expect on
        // their connect pages.
        assertEquals("jp.ralnevan.am.g12023022.lite", url.getQueryParameter("package"));

        // Callbacks reach the handler only as navigations the WebViewClient intercepts; returning
        // false lets the WebView load the URL itself.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A platform page, a callback for another client id, and another callback path on this
        // client are each left to the WebView, and the call stays unanswered.
        assertFalse(client.shouldOverrideUrlLoading(webView, platform.url("/connect/user_upgrade/confirm")));
        assertFalse(client.shouldOverrideUrlLoading(webView, "ralnevan-client://other-client/user_upgrade_response_callback?a=b"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "ralnevan-client://12023022-abc/other_callback?a=b"));
        assertTrue(page.unanswered(id));
        // Only the ralnevan-client scheme with host 12023022-abc and path
        // user_upgrade_response_callback is taken; its query upgraded=1 becomes the answer
        // {"upgraded":"1"}, with the value kept as a string.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ralnevan-client://12023022-abc/user_upgrade_response_callback?upgraded=1"));
        assertEquals("{\"upgraded\":\"1\"}", page.await(id).toString());
        assertFalse(dialog.isShowing());

        // A second call opens a new dialog, so its WebView and client are looked up again.
        id = page.send("ralnevan.ui.fetchContent", new JSONObject().put("service", "user_upgrade"));
        webView = shownDialog().getWebView();
        client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://12023022-abc/user_upgrade_response_callback?error=access_denied"
                + "#Intent;scheme=ralnevan-client;package=jp.ralnevan.am.g12023022.lite;end"));
        assertEquals("access_denied", page.await(id).getString("error"));

        // a callback with nothing to report
        id = page.send("ralnevan.ui.fetchContent", new JSONObject().put("service", "user_upgrade"));
        webView = shownDialog().getWebView();
        // A callback with no query ends the call with an empty object rather than with an error.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "ralnevan-client://12023022-abc/user_upgrade_response_callback"));
        assertEquals("{}", page.await(id).toString());
    }

    @Test
    public void closingTheDialogAnswersUserCanceled() throws Exception {
        String id = page.send("ralnevan.ui.fetchContent", new JSONObject().put("service", "invite"));
        WidgetDialog dialog = shownDialog();
        // Clicking close answers with error user_canceled nested under extra, whereas the logout
        // and OAuth handlers put user_canceled at the top level of the answer.
        dialog.findViewById(page.activity.getResources().getIdentifier("ralnevan_sas_dialog_close", "id",
                page.activity.getPackageName())).performClick();
        assertEquals("user_canceled", page.await(id).getJSONObject("extra").getString("error"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFinishingActivityAnswersInternalError() throws Exception {
        // With the activity finishing, the handler answers at once with internal_error and shows
        // no dialog.
        page.activity.finish();
        assertEquals("internal_error", page.call("ralnevan.ui.fetchContent", new JSONObject().put("service", "invite")).getString("error"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
