package com.ralnevan.android.shellappsdk;

import android.content.Context;

import com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Controller;

/**
 * This class holds the Billing field of {@link RalnevanContext}.
 * <p>
 * User can bind the billing service to support purchase. When use out the {@link GoogleInAppBillingV3Controller},
 * please remember to unbind the billing service in the {@link Activity#onDestroy()} function of current
 * activity.
 * </p>
 * <p>
 * The instance can only be instanced in {@link RalnevanContext}, and get from {@link RalnevanContext#getBillingController()}
 * <p>
 * Example:
 * <pre class="prettyprint">
 * public class ExampleGame extends Activity {
 *   protected void onCreate(Bundle savedInstanceState) {
 *    ......
 *    RalnevanContext ralnevanContext = RalnevanContext.getInstance(this);
 *    ralnevanContext.getBillingController().bindBillingService(this);
 *    ......
 *  }
 *  protected void onDestroy() {
 *   ......
 *   RalnevanContext ralnevanContext = RalnevanContext.getInstance(this);
 *   ralnevanContext.getBillingController().unbindBillingService(this);
 *   ......
 *  }
 * }
 * </pre>
 * </p>
 */
public class BillingController {

    /**
     * Creates and initializes the shared GoogleInAppBillingV3Controller only once. Any later
     * BillingController reuses that instance, which stays initialized with the first
     * RalnevanContext.
     */
    BillingController(RalnevanContext context) {
        // Init GoogleInAppBillingV3Controller
        if (!GoogleInAppBillingV3Controller.isInstanceCreated()) {
            // create() has to run before getInstance(). initialize() runs only on the instance
            // created just now.
            GoogleInAppBillingV3Controller.create();
            GoogleInAppBillingV3Controller.getInstance().initialize(context);
        }
    }

    /**
     * Bind service when use out the {@link GoogleInAppBillingV3Controller}.
     *
     * @param activity The Activity that binding the service.
     */
    public void bindBillingService(Context activity) {
        // Every BillingController forwards to the same singleton, so all bind and unbind calls act
        // on one shared billing service.
        GoogleInAppBillingV3Controller.getInstance().bindBillingService(activity);
    }

    /**
     * Unbind service when use out the {@link GoogleInAppBillingV3Controller}.
     *
     * @param activity The Activity that binding the service.
     */
    public void unbindBillingService(Context activity){
        GoogleInAppBillingV3Controller.getInstance().unbindBillingService(activity);
    }
}
