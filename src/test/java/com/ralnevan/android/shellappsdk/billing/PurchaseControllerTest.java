/*
 * Runs the `ralnevan.bank.purchase` flow end to end: age questions for temporary users, the
 * purchase-limit requests, the product chooser page, `begin_purchase`, the Play purchase screen,
 * the signed receipt sent to `/currency/purchase` and the consumption of the purchase token.
 * `TestBilling` stands in for the Play billing service and records what is bought and consumed.
 * Helpers find dialogs by their text and click their buttons, and they drive the chooser's JS
 * bridge and the Play result activity. Every step idles the main looper until the expected dialog,
 * page or answer appears.
 */
package com.ralnevan.android.shellappsdk.billing;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;
import com.ralnevan.android.shellappsdk.bridge_handler.LoginUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridge;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {

    /**
     * User 1001 matches the user id that `open` puts into the session.
     */
    private static final String LIMIT = "/connect/users/1001/purchase_limit";
    /**
     * The product the chooser passes to `consumePurchase`. Its amount and unit name build the
     * completion message that `press` matches by substring.
     */
    private static final String COIN = "{\"product_id\":\"coin100\",\"item_id\":\"item-9\",\"amount\":\"1000\",\"vc_unit_name\":\"コイン\"}";

    @Rule
    public final PlatformServer platform = new PlatformServer();
    /**
     * JUnit makes a new test instance for each test, so each test starts with a fresh billing
     * stub.
     */
    private TestBilling billing = new TestBilling();
    private GamePage page;

    @Before
    public void setUp() throws Exception {
        // These are default answers; each test overrides the ones it needs.
        platform.answer(LIMIT, 200, "{\"is_temporary\":false}");
        platform.answer("/currency/begin_purchase", 200, "{\"status\":0,\"product_id\":\"coin100\",\"order_id\":\"ord-1\",\"unit_price\":\"120\"}");
        platform.answer("/currency/purchase", 200, "{\"status\":0}");
        billing.skus.add("{\"productId\":\"coin100\",\"price\":\"¥120\"}");
    }

    @Test
    public void purchaseAsksTemporaryUserAgeThenOpensProductChooser() throws Exception {
        open(billing);
        // The answer is overridden after `open` so that this purchase sees a temporary user and
        // must ask for an age.
        platform.answer(LIMIT, 200, "{\"is_temporary\":true}");
        // `send` returns a call id without waiting, so the test can drive the dialogs before it
        // awaits the answer.
        String id = page.send("ralnevan.bank.purchase", new JSONObject().put("sort", "price"));
        // Row 1 is chosen, so the confirmation names the 16-17 age band.
        pickAge(1);
        press("16〜17歳 でよろしいですか？", BUTTON_POSITIVE);

        Uri url = Uri.parse(shadowOf(chooserPage()).getLastLoadedUrl());
        // The first limit request reads the user status with GET, and the second posts the chosen
        // level after the age is confirmed.
        RecordedRequest status = platform.requestsTo(LIMIT).get(0);
        RecordedRequest limit = platform.requestsTo(LIMIT).get(1);
        assertEquals("GET Bearer tok", status.getMethod() + " " + status.getHeader("Authorization"));
        assertEquals("POST Bearer tok {\"level\":\"low\"}", limit.getMethod() + " " + limit.getHeader("Authorization") + " " + limit.getBody().readUtf8());
        assertEquals(platform.url("/widget/choose_product"), url.buildUpon().clearQuery().build().toString());
        assertEquals("price", url.getQueryParameter("sort"));
        assertEquals("12023022-abc", url.getQueryParameter("client_id"));
        assertEquals("jp.ralnevan.am.g12023022.lite", url.getQueryParameter("package"));
        // The chooser URL carries a JWT signed with the client secret. `claims` checks the
        // signature before the audience and the user id are read.
        JSONObject token = claims(url.getQueryParameter("currency_token"));
        assertEquals(platform.origin() + " 1001", token.getString("aud") + " " + token.getJSONObject("request").get("user_id"));

        // Cancelling the chooser dialog ends the purchase with `user_canceled`.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("user_canceled", page.await(id).getString("error"));
    }

    @Test
    public void consumePurchaseBuysTheChosenProduct() throws Exception {
        open(billing);
        String id = page.send("ralnevan.bank.purchase", new JSONObject());
        choose(COIN);
        play(Activity.RESULT_OK, bought("tok-1"));
        press("000コイン の購入が完了しました", BUTTON_POSITIVE);

        // A successful purchase answers with an empty JSON object.
        assertEquals("{}", page.await(id).toString());
        RecordedRequest begin = platform.requestsTo("/currency/begin_purchase").get(0);
        assertEquals("application/jwt", begin.getHeader("Content-Type"));
        // The `begin_purchase` body is a JWT whose request `key` is the chosen `item_id`.
        assertEquals("item-9", claims(begin.getBody().readUtf8()).getJSONObject("request").getString("key"));
        // Play is asked for the product with a payload built from the order id and unit price in
        // the `begin_purchase` answer.
        assertEquals("[coin100 {\"key\":\"ord-1\",\"unitPrice\":\"120\"}]", billing.buyRequests.toString());
        JSONObject receipt = receipt(0);
        assertEquals("12023022-abc 1001", receipt.getString("app_id") + " " + receipt.getString("user_id"));
        // The receipt's `signed_data` is exactly the purchase data that Play returned.
        assertEquals(TestBilling.purchase("coin100", "tok-1"), receipt.getString("signed_data"));
        assertEquals("[tok-1]", billing.consumed.toString());
    }

    @Test
    public void withoutBillingNothingIsBoughtAndASecondPurchaseIsRefused() throws Exception {
        // With no billing service the age questions still run, but no chooser ever opens.
        open(null);
        platform.answer(LIMIT, 200, "{\"is_temporary\":true}");
        String first = page.send("ralnevan.bank.purchase", new JSONObject());
        pickAge(2);

        // A second call while the first is still waiting on the age dialog is refused at once,
        // synchronously.
        JSONObject second = page.call("ralnevan.bank.purchase", new JSONObject());
        assertTrue(second.toString(), second.getString("error_description").contains("Another instance of PurchaseController is running"));
        press("18歳以上 でよろしいですか？", BUTTON_POSITIVE);

        assertEquals("user_canceled", page.await(first).getString("error"));
        // Only the status read and the level post reach the limit endpoint, and nothing follows
        // them.
        assertEquals(2, platform.requestsTo(LIMIT).size());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProductChooserDialog);
        }
    }

    @Test
    public void orphanedPurchaseIsResentAfterSignInAndConsumed() throws Exception {
        // The owned purchase must be in place before `open`, so that `getPurchases` returns it
        // when the orphan check runs.
        billing.owned.add(TestBilling.purchase("coin100", "tok-old"));
        open(billing);
        LoginUtils.checkOrphanedReceipts(page.webView);
        press("注文データがあるため、注文データを再送します。", BUTTON_POSITIVE);
        press("注文データの再送が完了しました。", BUTTON_POSITIVE);

        // Waits for the orphan check's success log before reading the resent receipt.
        checked();
        assertEquals(TestBilling.purchase("coin100", "tok-old"), receipt(0).getString("signed_data"));
        assertEquals("[tok-old]", billing.consumed.toString());
    }

    @Test
    public void noOrphanedPurchaseEndsQuietly() throws Exception {
        open(billing);
        LoginUtils.checkOrphanedReceipts(page.webView);

        checked();
        // With nothing owned, the check shows no dialog and sends no receipt.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(platform.requestsTo("/currency/purchase").isEmpty());
    }

    @Test
    public void receiptStatusesDecideAnswerAndConsumption() throws Exception {
        open(billing);
        // Each case gives the receipt status, the expected answer and the tokens consumed. For
        // example, status 100 answers `user_canceled` and consumes nothing, while 103 also answers
        // `user_canceled` but consumes its token.
        Object[][] cases = {{200, "{}", "[tok-200]"}, {100, "user_canceled", "[]"}, {103, "user_canceled", "[tok-103]"},
                {104, "user_canceled", "[tok-104]"}, {109, "user_canceled", "[]"}};
        for (Object[] c : cases) {
            platform.answer("/currency/purchase", 200, "{\"status\":" + c[0] + "}");
            // Consumption is cleared for each case so that the check sees only that case's token.
            billing.consumed.clear();
            String id = page.send("ralnevan.bank.purchase", new JSONObject());
            choose(COIN);
            play(Activity.RESULT_OK, bought("tok-" + c[0]));
            // Only status 200 shows a resend-complete dialog that must be closed before the answer
            // arrives.
            if (c[0].equals(200)) {
                press("注文データの再送が完了しました。", BUTTON_POSITIVE);
            }
            JSONObject answer = page.await(id);
            // For a successful answer `optString` falls back to the whole answer, so 200 compares
            // `{}`.
            assertEquals("status " + c[0], c[1], answer.optString("error", answer.toString()));
            assertEquals("status " + c[0], c[2], billing.consumed.toString());
        }

        // no answer from the server: the user retries
        platform.answer("/currency/purchase", 500, "");
        String id = page.send("ralnevan.bank.purchase", new JSONObject());
        choose(COIN);
        play(Activity.RESULT_OK, bought("tok-r"));
        AlertDialog retry = alert("再試行してください。");
        platform.answer("/currency/purchase", 200, "{\"status\":0}");
        retry.getButton(BUTTON_POSITIVE).performClick();
        press("の購入が完了しました", BUTTON_POSITIVE);
        assertEquals("{}", page.await(id).toString());
        assertEquals("[tok-r]", billing.consumed.toString());
    }

    @Test
    public void cancelledDialogsAndPlayScreenEndOrReturn() throws Exception {
        open(billing);
        platform.answer(LIMIT, 200, "{\"is_temporary\":true}");
        String id = page.send("ralnevan.bank.purchase", new JSONObject());
        // Cancelling the age question itself ends the purchase.
        alert("あなたの年齢を選んでください").cancel();
        assertEquals("user_canceled", page.await(id).getString("error"));

        id = page.send("ralnevan.bank.purchase", new JSONObject());
        pickAge(0);
        // Declining the confirmation goes back to the age list, so another row can be picked.
        press("15歳以下 でよろしいですか？", BUTTON_NEGATIVE);
        pickAge(2);
        press("18歳以上 でよろしいですか？", BUTTON_POSITIVE);
        choose(COIN);
        // A cancelled Play screen leaves the chooser open rather than ending the purchase.
        play(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));

        WebView chooser = chooserPage();
        // The chooser's close URL is taken over by its client and ends the purchase with
        // `user_canceled`. No token is consumed and no receipt is sent.
        assertTrue(shadowOf(chooser).getWebViewClient().shouldOverrideUrlLoading(chooser, "ralnevan-client://12023022-abc/close"));
        assertEquals("user_canceled", page.await(id).getString("error"));
        assertEquals(Collections.emptyList(), billing.consumed);
        assertTrue(platform.requestsTo("/currency/purchase").isEmpty());
    }

    @Test
    public void serverAndStoreErrorsAreShownThenAnswered() throws Exception {
        open(billing);
        // A 401 from the limit endpoint shows the data-error dialog, and the answer carries the
        // server's `error:description`.
        platform.answer(LIMIT, 401, "{\"error\":\"invalid_token\",\"error_description\":\"expired\"}");
        String id = page.send("ralnevan.bank.purchase", new JSONObject());
        press("データが受信できませんでした。", BUTTON_POSITIVE);
        assertEquals("exception: java.lang.Exception: invalid_token:expired", page.await(id).getString("error_description"));

        platform.answer(LIMIT, 200, "{\"is_temporary\":false}");
        // Status 109 and then status 300 from `begin_purchase` each show a dialog and leave the
        // chooser open, so the test can choose again within the same purchase.
        platform.answer("/currency/begin_purchase", 200, "{\"status\":109,\"message\":\"limit\"}");
        id = page.send("ralnevan.bank.purchase", new JSONObject());
        choose(COIN);
        press("月内にmobageでご利用いただける金額を超えてしまうため", BUTTON_POSITIVE);
        platform.answer("/currency/begin_purchase", 200, "{\"status\":300}");
        choose(COIN);
        press("ゲームポイントのご購入を一時的に停止", BUTTON_POSITIVE);
        // A product that Play does not list ends the purchase with `-1018:Not found product`.
        choose(COIN.replace("coin100", "coin999"));
        press("このアプリでは決済をご利用頂けません。", BUTTON_POSITIVE);
        assertEquals("purchase error: -1018:Not found product", page.await(id).getString("error_description"));

        id = page.send("ralnevan.bank.purchase", new JSONObject());
        // A product missing `vc_unit_name` fails before Play is asked. No buy request is recorded
        // anywhere in this test.
        choose(COIN.replace(",\"vc_unit_name\":\"コイン\"", ""));
        press("データが受信できませんでした。", BUTTON_POSITIVE);
        assertTrue(page.await(id).getString("error_description").contains("vc_unit_name"));
        assertEquals(Collections.emptyList(), billing.buyRequests);
    }

    @Test
    public void chooserWithoutItsPageIsAnErrorNotABlankDialog() throws Exception {
        page = GamePage.open(billing);
        JSONObject configs = platform.configs("12023022-abc");
        // An empty `choose_product` endpoint must end in an error answer and never open a chooser
        // dialog.
        configs.getJSONObject("endpoint_urls").getJSONObject("widget").put("choose_product", "");
        page.call("ralnevan.provideConfigs", configs);
        page.webView.getRalnevanSession().setUserId("1001");
        page.webView.getRalnevanSession().setAccessToken("tok");
        String id = page.send("ralnevan.bank.purchase", new JSONObject());
        press("データが受信できませんでした。", BUTTON_POSITIVE);

        assertTrue(page.await(id).getString("error_description").contains("Unknown currency choose product endpoint"));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProductChooserDialog);
        }
    }

    /** The app starts (with or without a billing service) and the page signs a user in. */
    private void open(TestBilling billing) throws Exception {
        page = billing == null ? GamePage.open() : GamePage.open(billing);
        page.call("ralnevan.provideConfigs", platform.configs("12023022-abc"));
        page.webView.getRalnevanSession().setUserId("1001");
        page.webView.getRalnevanSession().setAccessToken("tok");
    }

    /**
     * Polls the latest dialog until it is a showing alert whose title plus message contains
     * `text`. A newer non-matching alert resets the match, so only the current dialog counts.
     */
    private static AlertDialog alert(String text) {
        final AlertDialog[] found = new AlertDialog[1];
        GamePage.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()) {
                ShadowAlertDialog s = shadowOf((AlertDialog) d);
                found[0] = (s.getTitle() + " " + s.getMessage()).contains(text) ? (AlertDialog) d : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void press(String text, int button) {
        alert(text).getButton(button).performClick();
    }

    /**
     * Clicks the given row in the age-list alert's `ListView`.
     */
    private static void pickAge(int row) {
        shadowOf((ListView) shadowOf(alert("あなたの年齢を選んでください")).getView()).performItemClick(row);
    }

    private static WebView chooserPage() {
        // Waits for a showing `ProductChooserDialog`, then takes its `WebView` as the first child
        // of the holder, found by resource name.
        GamePage.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProductChooserDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup holder = d.findViewById(d.getContext().getResources().getIdentifier(
                "ralnevan_sas_product_chooser_webview_holder", "id", d.getContext().getPackageName()));
        return (WebView) holder.getChildAt(0);
    }

    /** The chooser page calls consumePurchase with the product the user chose. */
    private static void choose(String product) {
        ((JSBridge) shadowOf(chooserPage()).getJavascriptInterface("RalnevanJSBridge"))
                .call("ralnevan.bank.consumePurchase", product, "chosen");
    }

    /** Play's purchase screen, started by the buy intent, gives its result. */
    private void play(int resultCode, Intent data) {
        // Waits for the next started activity that carries a `BUY_INTENT` extra and keeps the
        // first one found. It then builds `GoogleInAppBillingV3Activity` with that intent and
        // feeds it Play's result.
        final Intent[] buy = new Intent[1];
        GamePage.idleUntil(() -> {
            Intent started = shadowOf(page.activity).getNextStartedActivity();
            buy[0] = started != null && started.hasExtra("BUY_INTENT") ? started : buy[0];
            return buy[0] != null;
        });
        GoogleInAppBillingV3Activity iab = Robolectric.buildActivity(GoogleInAppBillingV3Activity.class, buy[0]).setup().get();
        shadowOf(iab).callOnActivityResult(0, resultCode, data);
    }

    private static Intent bought(String token) {
        // `RESPONSE_CODE` 0 with purchase data and signature `sig` mirrors what `TestBilling`
        // reports for owned purchases.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", TestBilling.purchase("coin100", token))
                .putExtra("INAPP_DATA_SIGNATURE", "sig");
    }

    private JSONObject receipt(int index) throws Exception {
        // Returns the request claims from the JWT body of the index-th receipt sent to
        // `/currency/purchase`.
        return claims(platform.requestsTo("/currency/purchase").get(index).getBody().readUtf8()).getJSONObject("request");
    }

    /** The claims of a JWT signed with the app's client secret. */
    private static JSONObject claims(String jwt) throws Exception {
        // Splits the JWT into header, payload and signature. It recomputes HMAC-SHA256 over
        // `header.payload` with the client secret, asserts that the result matches the
        // base64url-decoded signature, and returns the decoded payload.
        String[] parts = jwt.split("\\.");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(PlatformServer.clientSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signature = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        assertTrue("signature", Arrays.equals(signature, Base64.getUrlDecoder().decode(parts[2])));
        return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
    }

    /** LoginUtils reports the orphan check's end. */
    private static void checked() {
        // Waits until `LoginUtils` has logged the success message of its orphan check.
        GamePage.idleUntil(() -> ShadowLog.getLogsForTag("LoginUtils").stream()
                .anyMatch(l -> l.msg.equals("doCheckOrphanedReceipt: success")));
    }
}
