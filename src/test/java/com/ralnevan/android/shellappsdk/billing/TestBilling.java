/*
 * Implements the Play in-app billing service stub from lists that the tests fill and read. It
 * reports billing as supported, lists every `skus` entry as product details, returns a fixed
 * purchase `PendingIntent` for any buy request, reports every `owned` entry as a purchase signed
 * `sig`, and accepts every consumption. Buy requests and consumed tokens are recorded for the
 * tests' assertions.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The test's own Play Store billing service: it sells only the products and purchases the test gives it.
 */
public class TestBilling extends IInAppBillingService.Stub {

    /**
     * `skus` holds product-detail JSON, `owned` holds purchase data, `consumed` holds purchase
     * tokens and `buyRequests` holds entries of the form `sku payload`. Copy-on-write lists let
     * the tests read them while billing calls add to them.
     */
    public final List<String> skus = new CopyOnWriteArrayList<String>();
    public final List<String> owned = new CopyOnWriteArrayList<String>();
    public final List<String> consumed = new CopyOnWriteArrayList<String>();
    public final List<String> buyRequests = new CopyOnWriteArrayList<String>();
    /**
     * Counts `isBillingSupported` calls.
     */
    public int billingSupportedAsks;

    /** Play's purchase data for a product. */
    public static String purchase(String sku, String token) {
        try {
            // Every field but the product and the token is fixed, so tests can compare a receipt's
            // `signed_data` with this string exactly.
            return new JSONObject().put("orderId", "GPA.1").put("packageName", "jp.ralnevan.am.g12023022.lite")
                    .put("productId", sku).put("purchaseTime", 1L).put("purchaseState", 0)
                    .put("developerPayload", "").put("purchaseToken", token).toString();
        } catch (JSONException e) {
            // The `JSONException` is rethrown unchecked so that callers need no handler.
            throw new AssertionError(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        billingSupportedAsks++;
        // Always returns 0, the success response code, for any API version or type.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle b = new Bundle();
        // Returns every listed product, whatever was requested.
        b.putStringArrayList("DETAILS_LIST", new ArrayList<String>(skus));
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        buyRequests.add(sku + " " + payload);
        Bundle b = new Bundle();
        // Every buy intent starts the same purchase action. The test's `play` helper only looks
        // for the `BUY_INTENT` extra.
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        // The same `owned` strings serve as both item list and data list. One `sig` per entry
        // keeps the signature list aligned with them.
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned));
        ArrayList<String> signatures = new ArrayList<String>();
        for (String p : owned) {
            signatures.add("sig");
        }
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Records the token and always reports success.
        consumed.add(purchaseToken);
        return 0;
    }
}
