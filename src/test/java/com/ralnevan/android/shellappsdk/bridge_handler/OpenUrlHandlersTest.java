/*
 * Drives the two URL-opening bridge calls and checks their effects through Robolectric shadows.
 * openURLInBrowser must start an ACTION_VIEW activity from the game activity.
 * openURLInPrivilegedWebView must show a WidgetDialog whose own web view exposes a bridge, and
 * that bridge serves the same calls as the game page's bridge. Each test opens a fresh GamePage,
 * sends calls, and idles before it asserts. The last test finishes the activity first and checks
 * that neither call opens anything.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.webkit.JSBridge;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenUrlHandlersTest {

    @Test
    public void openUrlInBrowserFromTheGameAndFromAWidgetDialog() throws Exception {
        GamePage page = GamePage.open();
        page.send("ralnevan.ui.openURLInBrowser", new JSONObject().put("url", "http://shop.example/a"));
        GamePage.idle();
        assertBrowser("http://shop.example/a", shadowOf(page.activity).getNextStartedActivity());

        page.send("ralnevan.ui.openURLInPrivilegedWebView", new JSONObject().put("url", "http://help.example/"));
        GamePage.idle();
        // The latest dialog is the one the privileged call just showed. Its web view registers its
        // own RalnevanJSBridge, so a call made inside the widget is routed like one from the game.
        WidgetDialog dialog = (WidgetDialog) ShadowDialog.getLatestDialog();
        JSBridge widgetBridge = (JSBridge) shadowOf(dialog.getWebView()).getJavascriptInterface("RalnevanJSBridge");
        // Called directly with a raw JSON string and the callback id "w1", as the widget page's
        // script would call it. The resulting intent is still recorded on the game activity, not
        // on the dialog.
        widgetBridge.call("ralnevan.ui.openURLInBrowser", "{\"url\":\"http://shop.example/b\"}", "w1");
        GamePage.idle();
        assertBrowser("http://shop.example/b", shadowOf(page.activity).getNextStartedActivity());
    }

    /**
     * A browser intent must be a view of exactly the given URL. Its browser application id extra
     * must be the app's package, the same value provideConfigs answers as "package".
     */
    private static void assertBrowser(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertEquals("jp.ralnevan.am.g12023022.lite", intent.getStringExtra("com.android.browser.application_id"));
    }

    @Test
    public void openUrlInPrivilegedWebViewShowsAWidgetDialogWithTheSessionUserAgent() throws Exception {
        GamePage page = GamePage.open();
        page.send("ralnevan.ui.openURLInPrivilegedWebView", new JSONObject().put("url", "http://help.example/faq"));
        GamePage.idle();

        WidgetDialog dialog = (WidgetDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("http://help.example/faq", shadowOf(dialog.getWebView()).getLastLoadedUrl());
        // The dialog's web view must reuse the session's user agent string rather than build its
        // own. The suffix check shows the SDK's marker is present.
        String userAgent = page.webView.getRalnevanSession().getUserAgent();
        assertTrue(userAgent, userAgent.endsWith("Ralnevan-ShellApp-SDK-Android"));
        assertEquals(userAgent, dialog.getWebView().getSettings().getUserAgentString());
    }

    @Test
    public void nothingOpensWhileTheActivityIsFinishing() throws Exception {
        GamePage page = GamePage.open();
        // Finishing before sending means both handlers meet a finishing activity. The two nulls
        // below show that no browser activity was started and no dialog was shown.
        page.activity.finish();
        page.send("ralnevan.ui.openURLInBrowser", new JSONObject().put("url", "http://shop.example/a"));
        page.send("ralnevan.ui.openURLInPrivilegedWebView", new JSONObject().put("url", "http://help.example/"));
        GamePage.idle();
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
