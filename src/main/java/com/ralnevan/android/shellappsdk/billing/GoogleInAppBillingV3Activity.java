/*
 * Starts a billing purchase screen from a PendingIntent and hands the result back to the shared
 * GoogleInAppBillingV3Controller singleton. Each new intent, whether it comes through onCreate or
 * onNewIntent, starts the flow again with request code 0. The result returns through
 * onActivityResult, and a handled result finishes the activity. If the activity is destroyed
 * before any result is handled, onDestroy sends the controller a made-up result, so a pending
 * purchase always gets an answer.
 */
package com.ralnevan.android.shellappsdk.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.ralnevan.android.shellappsdk.util.LogStub;
import com.ralnevan.android.shellappsdk.util.Logger;

/**
 * Activity that launches the IABv3 purchase process.
 * 
 */
public class GoogleInAppBillingV3Activity extends Activity {

    /**
     * True once the controller has received a result for the current launch. It is reset on each
     * launch and read in onDestroy to decide whether a made-up result is still owed.
     */
    private boolean resultHandled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("GoogleInAppBillingV3Activity", "onCreate()");
        super.onCreate(savedInstanceState);
        launchBuyIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        Logger.debug("GoogleInAppBillingV3Activity", "onNewIntent()");
        launchBuyIntent(newIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("GoogleInAppBillingV3Activity", "IABv3 onActivityResult()");

        // If the controller has not been created, the result is dropped without calling super.
        if (GoogleInAppBillingV3Controller.isInstanceCreated()) {

            boolean handled = GoogleInAppBillingV3Controller.getInstance().handleActivityResult(requestCode,
                    resultCode, data);
            if (handled) {
                Logger.debug("GoogleInAppBillingV3Activity",
                        "onActivityResult handled by GoogleInAppBillingV3Controller.");
                resultHandled = true;
                finish();
            } else {
                Logger.warn("GoogleInAppBillingV3Activity",
                        "could not handle onActivityResult by GoogleInAppBillingV3Controller.");
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void launchBuyIntent(Intent intent) {
        // Cleared before launching, so a result handled for an earlier intent does not stop
        // onDestroy from reporting this one.
        resultHandled = false;
        try {
            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("BUY_INTENT");
            Logger.debug("GoogleInAppBillingV3Activity", "Launching buy intent. Request code: " + 0);

            String orderId = intent.getStringExtra("mbgaOrderId");
            LogStub.log(orderId, "03:invokeIAB");

            // Request code 0 matches the value logged above and the requestCode that onDestroy
            // later passes to handleActivityResult.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 0, new Intent(),
                    0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.warn("GoogleInAppBillingV3Activity", "SendIntentException while launching purchase flow", e);
            if (GoogleInAppBillingV3Controller.isInstanceCreated()) {
                // A failed send is reported straight away with code -1004 and no data, and the
                // activity stays open.
                GoogleInAppBillingV3Controller.getInstance().onPurchaseFinished(-1004, "Failed to send intent.", null);
            } else {
                Logger.warn("GoogleInAppBillingV3Activity", "GoogleInAppBillingV3Controller is not created yet.");
            }
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("GoogleInAppBillingV3Activity", "onDestroy()");
        super.onDestroy();
        // Runs after super.onDestroy. It covers the case where the activity closes without a
        // handled result, such as a cancel.
        if (!resultHandled && GoogleInAppBillingV3Controller.isInstanceCreated()) {
            /*
             * For example, canceling the activity.
             */
            Intent intent = new Intent();
            intent.putExtra("RESPONSE_CODE", Integer.valueOf(1));
            // resultHandled is set to true afterwards, so the made-up result is sent only once.
            GoogleInAppBillingV3Controller.getInstance().handleActivityResult(0, 0, intent);
            Logger.debug("GoogleInAppBillingV3Activity", "Sent dummy onActivityResult to GoogleInAppBillingV3Controller on finish.");
            resultHandled = true;
        }
    }

}
