/*
 * Bridge handler that hands the calling web view and the JSON content to the shared purchase
 * controller, starts a purchase, and maps each listener outcome to exactly one callback result.
 * Success and dismissal both reply with an empty JSON object, so the page cannot tell them apart.
 * A billing error code or exception becomes an internal_error object with a readable message, and
 * cancellation becomes a user_canceled error.
 */
package com.ralnevan.android.shellappsdk.bridge_handler;

import com.ralnevan.android.shellappsdk.billing.BillingResultCodes;
import com.ralnevan.android.shellappsdk.billing.PurchaseController;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import org.json.JSONObject;

public class PurchaseHandler extends SessionBridgeHandler {

    @Override
    public void handle(JSBridgingWebView view, JSONObject content, BridgeCallback callback) {
        super.handle(view, content, callback);

        PurchaseController controller = PurchaseController.getInstance();
        // The controller is a shared instance, so the view and content are set before start,
        // ensuring the purchase started here uses this view and these parameters; the cast
        // requires the bridging view to be a RalnevanWebView.
        controller.setWebView((RalnevanWebView) view);
        controller.setParams(content);
        controller.start(new PurchaseController.PurchaseListener() {

            @Override
            public void onSuccess() {
                JSONObject response = new JSONObject();
                getCallback().onResult(response);
            }

            @Override
            public void onDismissed() {
                JSONObject response = new JSONObject();
                getCallback().onResult(response);
            }

            @Override
            public void onErrorCode(int errorCode) {
                // BillingResultCodes.describe turns the numeric code into text, so the page gets a
                // message such as purchase error: followed by that description.
                getCallback().onResult(
                        RalnevanUtils.createErrorObject("internal_error", "purchase error: " + BillingResultCodes.describe(errorCode)));
            }

            @Override
            public void onException(Throwable throwable) {
                getCallback().onResult(
                        RalnevanUtils.createErrorObject("internal_error", "exception: " + throwable.toString()));
            }

            @Override
            public void onCancelled() {
                JSONObject response = RalnevanUtils.createErrorObject("user_canceled", "canceled");
                getCallback().onResult(response);
            }
        });
    }

}
