/*
 * Drives `RalnevanNotification.checkAndNotify` against canned `/connect/client_updates` answers
 * and checks the request it sends, the appeal and update dialogs it shows, and how it finishes.
 * Each answer's `client` and `user` parts decide which dialogs appear, and appeal intervals keep a
 * later check from showing them again. `Result` records the outcome; `start` only begins a check,
 * while `check` also waits for it to end.
 */
package com.ralnevan.android.shellappsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.api.RalnevanNotification.Event;
import com.ralnevan.android.shellappsdk.widget.WidgetDialog;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RalnevanNotificationTest {

    private static final String CLIENT_ID = "12023022-abc";
    private static final String UPDATES = "/connect/client_updates";

    @Rule
    public final PlatformServer platform = new PlatformServer();

    @Test
    public void firstLaunchAsksClientUpdatesAndYesOpensUserUpgrade() throws Exception {
        // The answer has no client update but a user appeal. Its interval is long enough that the
        // appeal is not shown again at the later resume check.
        platform.answer(UPDATES, 200, "{\"client\":{\"updateAvailabled\":false},\"user\":{\"upgradeAppealRequired\":true,"
                + "\"upgradeAppealInterval\":86400,\"upgradeAppealMessage\":\"本登録しませんか\"}}");
        GamePage page = GamePage.open();
        // No explicit-check flag is set here, so `provideConfigs` starts the launch check on its
        // own. The token must be saved first for the request to carry it as a Bearer header.
        page.webView.getRalnevanSession().setAccessToken("token-1");
        page.webView.getRalnevanSession().save();
        page.call("ralnevan.provideConfigs", platform.configs(CLIENT_ID));

        // Passing null accepts any first alert dialog as the new one.
        AlertDialog appeal = awaitDialog(null);
        RecordedRequest request = platform.requestsTo(UPDATES).get(0);
        assertEquals("GET", request.getMethod());
        assertEquals("Bearer token-1", request.getHeader("Authorization"));
        Uri url = Uri.parse(request.getRequestUrl().toString());
        assertEquals("launch", url.getQueryParameter("event"));
        assertEquals("ralnevan-shellapp-sdk-android", url.getQueryParameter("sdk_name"));
        assertEquals("jp.ralnevan.am.g12023022.lite", url.getQueryParameter("package"));
        assertEquals("1.0", url.getQueryParameter("build_version"));
        assertEquals(Build.VERSION.RELEASE, url.getQueryParameter("os_version"));
        assertEquals("本登録しませんか", shadowOf(appeal).getMessage());

        appeal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GamePage.idle();
        WidgetDialog upgrade = (WidgetDialog) ShadowDialog.getLatestDialog();
        WebView view = upgrade.getWebView();
        Uri loaded = Uri.parse(shadowOf(view).getLastLoadedUrl());
        // Clearing the query compares only the base URL, because the query parameters are checked
        // separately.
        assertEquals(platform.url("/connect/user_upgrade"), loaded.buildUpon().clearQuery().build().toString());
        assertEquals("2", loaded.getQueryParameter("required_grade"));
        assertEquals(CLIENT_ID, loaded.getQueryParameter("client_id"));

        // the upgrade page ends; the notification finishes, so the app's next check runs
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "ralnevan-client://" + CLIENT_ID + "/user_upgrade_response_callback?result=ok");
        GamePage.idle();
        assertFalse(upgrade.isShowing());
        Result next = check(page, Event.RESUME);
        assertTrue(next.success);
        assertEquals("resume", platform.requestsTo(UPDATES).get(1).getRequestUrl().queryParameter("event"));
        assertSame(appeal, ShadowAlertDialog.getLatestAlertDialog()); // its interval has not passed
    }

    @Test
    public void requiredUpdateWithoutUrlIsANoticeAndIntervalsHoldTheAppeals() throws Exception {
        GamePage page = GamePage.open();
        page.context().setNeedExplicitCheckRalnevanNotification(true);
        page.call("ralnevan.provideConfigs", platform.configs(CLIENT_ID));
        // The answer can be set after `provideConfigs` because the explicit-check flag stops it
        // from sending a request.
        platform.answer(UPDATES, 200, "{\"client\":{\"updateAvailabled\":true,\"updateRequired\":true,"
                + "\"updateUrl\":\"about:blank\",\"updateMessage\":\"メンテナンス中です\"},"
                + "\"user\":{\"upgradeAppealRequired\":true,\"upgradeAppealInterval\":86400,\"upgradeAppealMessage\":\"本登録\"}}");

        Result result = start(page, Event.LAUNCH);
        AlertDialog appeal = awaitDialog(null);
        // No access token was set in this test, so the request goes without an `Authorization`
        // header.
        assertNull(platform.requestsTo(UPDATES).get(0).getHeader("Authorization"));
        // Declining the appeal leads on to the required-update notice. Its `about:blank` URL makes
        // it a plain notice with a single OK button.
        appeal.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog notice = awaitDialog(appeal);
        assertEquals("メンテナンス中です", shadowOf(notice).getMessage());
        assertEquals("OK", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The check does not finish while the notice is still open; it succeeds only after OK is
        // pressed.
        assertFalse(result.success);
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GamePage.idleUntil(result::done);
        assertTrue(result.success);

        // an optional update and the appeal, both within their intervals: no dialog, no store look-up
        platform.answer(UPDATES, 200, "{\"client\":{\"updateAvailabled\":true,\"updateUrl\":\"" + platform.url("/store")
                + "\",\"updateAppealInterval\":3600,\"latestBuildVersion\":\"2.0\"},"
                + "\"user\":{\"upgradeAppealRequired\":true,\"upgradeAppealInterval\":86400,\"upgradeAppealMessage\":\"本登録\"}}");
        // The resume check finishes without a new dialog because both the optional update and the
        // appeal are within their intervals.
        assertTrue(check(page, Event.RESUME).success);
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedBeforeConfigsOrWhileRunningAndErrorsGoToOnError() throws Exception {
        GamePage page = GamePage.open();
        page.context().setNeedExplicitCheckRalnevanNotification(true);
        // Checking before configs are provided is refused through `onError` with this description.
        assertEquals("RalnevanSession is not initialized yet", start(page, Event.LAUNCH).error.getDescription());
        page.call("ralnevan.provideConfigs", platform.configs(CLIENT_ID));

        platform.answer(UPDATES, 400, "{\"error\":\"invalid_request\",\"error_description\":\"bad event\"}");
        Result first = start(page, Event.LAUNCH);
        // A second start while the first check is still waiting for its answer is refused at once.
        Result second = start(page, Event.LAUNCH);
        assertEquals(RalnevanError.ILLEGAL_STATE, second.error.getCode());
        assertEquals("checkAndNotify() is already running", second.error.getDescription());
        GamePage.idleUntil(first::done);
        assertEquals(RalnevanError.BAD_REQUEST, first.error.getCode());
        // The server's `error` and `error_description` are joined with a colon.
        assertEquals("invalid_request:bad event", first.error.getDescription());

        platform.answer(UPDATES, 503, "Service Unavailable");
        // A non-JSON 503 body still reports its HTTP status as the code.
        assertEquals(503, check(page, Event.RESUME).error.getCode());
        platform.answer(UPDATES, 200, "{\"client\":{\"updateRequired\":true}}");
        // A required update with no URL or message counts as invalid data.
        assertEquals(RalnevanError.INVALID_DATA, check(page, Event.RESUME).error.getCode());
    }

    /**
     * Waits until the latest alert dialog is a different object from `previous`, compared by
     * identity, then checks that it is showing.
     */
    private static AlertDialog awaitDialog(AlertDialog previous) {
        GamePage.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Starts a check and returns at once. The check runs asynchronously, so `result` fills in only
     * after the main looper is idled.
     */
    private static Result start(GamePage page, Event event) {
        Result result = new Result();
        RalnevanNotification.getInstance(page.context()).checkAndNotify(page.webView, event, result);
        return result;
    }

    private static Result check(GamePage page, Event event) {
        Result result = start(page, event);
        GamePage.idleUntil(result::done);
        return result;
    }

    /**
     * Records whichever callback fires; `done` is true after either one.
     */
    private static class Result implements RalnevanNotification.OnComplete {
        boolean success;
        RalnevanError error;

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onError(RalnevanError e) {
            error = e;
        }

        boolean done() {
            return success || error != null;
        }
    }
}
