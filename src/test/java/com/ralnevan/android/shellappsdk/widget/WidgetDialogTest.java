package com.ralnevan.android.shellappsdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.shellappsdk.GamePage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetDialogTest {

    private GamePage page;
    private WidgetDialog dialog;
    private WebView webView;
    /**
     * Taken from the shadow so tests can call the client's callbacks directly instead of loading
     * real pages.
     */
    private WebViewClient client;

    @Before
    public void openDialog() throws Exception {
        page = GamePage.open();
        dialog = open("http://help.example/top");
        webView = dialog.getWebView();
        client = shadowOf(webView).getWebViewClient();
    }

    private WidgetDialog open(String url) throws Exception {
        page.send("ralnevan.ui.openURLInPrivilegedWebView", new JSONObject().put("url", url));
        GamePage.idle();
        // Returns the most recently shown dialog, so a later open hands back the new dialog rather
        // than the one held in the field.
        return (WidgetDialog) ShadowDialog.getLatestDialog();
    }

    private View view(String id) {
        return dialog.findViewById(page.activity.getResources().getIdentifier(id, "id", page.activity.getPackageName()));
    }

    private void installApp(String packageName, String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // Only an ACTION_VIEW intent for this exact URI resolves to the package, so each call
        // fakes one app for one link.
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    private String command(String url) {
        // Each ngcore URL must be intercepted; its effect is read as the last loaded URL, which
        // stays the previous page when the command loads nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(webView).getLastLoadedUrl();
    }

    private void pressBack() {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Down and up are both sent, as a real key press delivers them.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        GamePage.idle();
    }

    @Test
    public void progressWhileLoadingAndBackAndCloseButtons() throws Exception {
        View progress = view("ralnevan_sas_dialog_progress_view");
        View back = view("ralnevan_sas_dialog_back");
        assertEquals("http://help.example/top", shadowOf(webView).getLastLoadedUrl());
        client.onPageStarted(webView, "http://help.example/top", null);
        // Callbacks are invoked by hand: page start shows the progress view and page finish hides
        // it again.
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(webView, "http://help.example/top");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // Right after the first page there is no history to go back to, so the back button starts
        // disabled.
        assertFalse(back.isEnabled());

        shadowOf(webView).pushEntryToHistory("http://help.example/top");
        shadowOf(webView).pushEntryToHistory("http://help.example/next");
        // Two history entries let the web view go back, and the button state is expected to be
        // refreshed when a page finishes, hence the second onPageFinished.
        client.onPageFinished(webView, "http://help.example/next");
        assertTrue(back.isEnabled());
        back.performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // After the button's goBack, one more entry lets the first back-key press go back; with
        // the history used up, the second press closes the dialog instead.
        shadowOf(webView).pushEntryToHistory("http://help.example/next");
        pressBack();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        pressBack();
        assertFalse(dialog.isShowing());

        // The first dialog was dismissed; reassigning the field makes view() search the new one.
        dialog = open("http://help.example/top");
        view("ralnevan_sas_dialog_close").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ngcoreCommands() throws Exception {
        installApp("com.example.browser", "http://ad.example/x");
        // With only a url, out opens it in whatever app handles it.
        command("ngcore:///out?url=" + Uri.encode("http://ad.example/x"));
        assertEquals("http://ad.example/x", shadowOf(page.activity).getNextStartedActivity().getDataString());

        installApp("jp.ralnevan.app", "ralnevan-jp://game?id=1&packageName=jp.ralnevan.am.g12023022.lite");
        // With packages, a colon-separated list, the intent is expected to target the listed
        // package that is installed, skipping jp.other, and to carry the link with a packageName
        // parameter added.
        command("ngcore:///out?url=" + Uri.encode("ralnevan-jp://game?id=1") + "&packages=jp.other:jp.ralnevan.app");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("jp.ralnevan.app", started.getPackage());
        assertEquals("ralnevan-jp://game?id=1&packageName=jp.ralnevan.am.g12023022.lite", started.getDataString());

        command("ngcore:///out?url=" + Uri.encode("http://none.example/"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        // When nothing handles the URL, no activity starts and a toast is shown instead.
        assertEquals("対応するアプリがインストールされていません。", ShadowToast.getTextOfLatestToast());

        // can_launch answers by loading a javascript: call with a number: 2 here, where a listed
        // package handles the URL, and 0 where nothing does.
        assertEquals("javascript:can_launch(2);",
                command("ngcore:///can_launch?url=" + Uri.encode("http://ad.example/x") + "&packages=jp.other:com.example.browser"));
        assertEquals("javascript:can_launch(0);", command("ngcore:///can_launch?url=" + Uri.encode("http://none.example/")));

        // the account goes, quoted, only to a page of the origin the dialog was opened on
        shadowOf(AccountManager.get(page.activity)).addAccount(new Account("o'neil@example.com", "com.google"));
        webView.loadUrl("http://help.example/account");
        // The apostrophe in the name checks the quoting of the value; the loaded URL is decoded
        // first, so the test does not fix how it is encoded.
        assertEquals("javascript:get_account(\"o'neil@example.com\");", Uri.decode(command("ngcore:///get_account")));
        webView.loadUrl("http://other.example/");
        // On another origin get_account loads nothing, so the last URL stays the page itself.
        assertEquals("http://other.example/", command("ngcore:///get_account"));
        assertEquals("javascript: recv_can_execute_onetime_command(1)",
                command("ngcore:///webview_api#command=can_execute_onetime_command"));
        // open_with_new_view loads the fragment's url in this same web view; without a url,
        // neither it nor webview_api loads anything, as the next two lines show.
        assertEquals("http://help.example/new", command("ngcore:///open_with_new_view#url=" + Uri.encode("http://help.example/new")));
        assertEquals("http://help.example/new", command("ngcore:///webview_api"));
        assertEquals("http://help.example/new", command("ngcore:///open_with_new_view"));
    }

    @Test
    public void dismissWindowMailtoAndNonHttpUrls() throws Exception {
        // A mailto link is handed to an email app as ACTION_SENDTO with the whole address as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
        Intent mail = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());

        // A file: URL is refused, so the web view stays on the dialog's first page.
        assertEquals("http://help.example/top", command("ngcore:///open_with_new_view#url=" + Uri.encode("file:///data/secret")));
        client.onPageStarted(webView, "file:///data/secret", null);
        // The progress view is not shown for a page that is not http.
        assertEquals(View.INVISIBLE, view("ralnevan_sas_dialog_progress_view").getVisibility());
        // False means the link is not intercepted and the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://help.example/page2"));

        // dismiss_window closes the dialog and opens the sdk_out URL outside it.
        command("ngcore:///dismiss_window#sdk_out=" + Uri.encode("http://ad.example/y"));
        assertFalse(dialog.isShowing());
        assertEquals("http://ad.example/y", shadowOf(page.activity).getNextStartedActivity().getDataString());

        // A new dialog is created for file: and custom-scheme URLs, but its web view loads
        // nothing.
        assertNull(shadowOf(open("file:///data/secret").getWebView()).getLastLoadedUrl());
        assertNull(shadowOf(open("ralnevan-jp://game").getWebView()).getLastLoadedUrl());
    }

    @Test
    public void mailtoAndDismissLinkWithNoAppToOpenThem() throws Exception {
        // With activity checking on, Robolectric throws when an intent resolves to nothing; the
        // dialog must absorb that, staying open for mailto and still closing for dismiss_window.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
        assertTrue(dialog.isShowing());

        command("ngcore:///dismiss_window#sdk_out=" + Uri.encode("market://details?id=jp.other"));
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void jsConfirmIsANativeOkCancelDialog() {
        final List<Boolean> results = new ArrayList<Boolean>();
        // The receiver records the result value when it completes, so pressing OK should record
        // true.
        JsResult ok = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                results.add(result.getResult());
            }
        });
        assertTrue(confirm(ok, DialogInterface.BUTTON_POSITIVE));
        assertEquals("[true]", results.toString());

        // No receiver is given; the cancel is read back through the shadow instead.
        JsResult cancel = new JsResult(null);
        assertTrue(confirm(cancel, DialogInterface.BUTTON_NEGATIVE));
        assertTrue(((ShadowJsResult) Shadow.extract(cancel)).wasCancelled());
    }

    private boolean confirm(JsResult result, int button) {
        // True means the client shows its own dialog instead of the WebView default.
        boolean handled = shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "http://help.example/top", "Leave?", result);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave?", shadowOf(confirm).getMessage());
        // Not cancelable, so back or a tap outside cannot close it without one of the two buttons.
        assertFalse(shadowOf(confirm).isCancelable());
        confirm.getButton(button).performClick();
        GamePage.idle();
        return handled;
    }
}
