/*
 * Bridge handler that passes the incoming JSON content to the shared purchase controller's
 * product-choice step; it never replies through the callback itself.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import com.ralnevan.android.shellappsdk.billing.PurchaseController;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

import org.json.JSONObject;

public class ConsumePurchaseHandler extends SessionBridgeHandler {

    @Override
    public void handle(JSBridgingWebView view, JSONObject content, BridgeCallback callback) {
        super.handle(view, content, callback);

        PurchaseController controller = PurchaseController.getInstance();
        controller.onChooseProduct(content);
    }
}
