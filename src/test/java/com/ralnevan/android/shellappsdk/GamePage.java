/*
 * Drives the sample game app inside Robolectric for tests: it clears the SDK's static state,
 * builds and sets up GameActivity, starts its web view, and then plays the web page's side of the
 * JS bridge. A test calls a command through the interface registered as RalnevanJSBridge with a
 * fresh callback id. The answer is read back from the last JavaScript the web view evaluated,
 * matched against the ralnevanBridgeOnResult form. Waiting works by idling the main looper in a
 * loop with a wall-clock limit, so answers produced on background threads have time to be posted.
 */
package com.ralnevan.android.shellappsdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.ralnevan.android.shellappsdk.sample.GameActivity;
import com.ralnevan.android.shellappsdk.webkit.JSBridge;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The sample app started up to its game page, and the page's side of the JS bridge.
 */
public class GamePage {

    /**
     * Group 1 takes the callback id, a quoted string with no quotes inside, and group 2 the JSON
     * argument; DOTALL lets the JSON span lines, and the greedy group 2 stops only at the final
     * ");". For example ralnevanBridgeOnResult("cb1", {"a":1}); gives cb1 and {"a":1}.
     */
    private static final Pattern RESULT = Pattern.compile("ralnevanBridgeOnResult\\(\"([^\"]*)\", (.*)\\);", Pattern.DOTALL);

    public final ActivityController<GameActivity> controller;
    public final GameActivity activity;
    public final RalnevanWebView webView;
    /**
     * Counter behind the callback ids; ids are unique only within one page object.
     */
    private int nextId;

    private GamePage(ActivityController<GameActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        // The web view is started before the lookup below, which expects it as the first child of
        // the content view; the cast fails if another view sits there.
        activity.startWebView();
        webView = (RalnevanWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the app afresh, as after a process restart: the SDK's singletons are dropped. There is no Play Store. */
    public static GamePage open() {
        // Statics are cleared before the activity is built, so the SDK creates its singletons
        // afresh during setup.
        resetStatics();
        // Declaring the billing bind action unbindable makes bindService fail for it, as on a
        // device without the billing service.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        return new GamePage(Robolectric.buildActivity(GameActivity.class).setup());
    }

    /** Starts the app afresh with the test's own billing service bound for the Play Store's intent. */
    public static GamePage open(IInAppBillingService.Stub billing) {
        resetStatics();
        // Robolectric connects this intent, matched by action and package, to the given stub; a
        // bind intent that differs would not reach it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return new GamePage(Robolectric.buildActivity(GameActivity.class).setup());
    }

    public RalnevanContext context() {
        return webView.getRalnevanContext();
    }

    /** The page calls a command and waits for its answer. */
    public JSONObject call(String name, JSONObject params) {
        return await(send(name, params));
    }

    /** The page calls a command; returns the callback id its answer will carry. */
    public String send(String name, JSONObject params) {
        // Pre-increment gives cb1 for the first call on a page and cb2 for the next.
        String id = "cb" + (++nextId);
        JSBridge bridge = (JSBridge) shadowOf(webView).getJavascriptInterface("RalnevanJSBridge");
        // The params are passed as a JSON string; the answer is not returned here but arrives
        // later as evaluated JavaScript, which await reads.
        bridge.call(name, params.toString(), id);
        return id;
    }

    /** Waits for the answer with this callback id. */
    public JSONObject await(String id) {
        // A one-element array lets the lambda store the parsed answer, since captured locals must
        // be effectively final.
        final JSONObject[] result = new JSONObject[1];
        idleUntil(() -> {
            // Only the last evaluated script is checked, so an answer for this id that is followed
            // by another script before a check is missed.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            Matcher m = js == null ? null : RESULT.matcher(js);
            if (m != null && m.matches() && m.group(1).equals(id)) {
                try {
                    result[0] = new JSONObject(m.group(2));
                } catch (Exception e) {
                    // A matching answer whose payload is not valid JSON fails the test with the
                    // script as the message.
                    throw new AssertionError(js, e);
                }
            }
            return result[0] != null;
        });
        return result[0];
    }

    /** True when the page has not been answered since the last answer read. */
    public boolean unanswered(String id) {
        idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Looks for the id in quotes anywhere in the last script; with ids cb1 and cb10 the quotes
        // keep one from matching the other.
        return js == null || !js.contains("\"" + id + "\"");
    }

    public static void idle() {
        // Runs the tasks queued on the main looper; it does not wait for work still running on
        // other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background HTTP calls get time to finish. */
    public static void idleUntil(BooleanSupplier condition) {
        // Ten-second limit in wall-clock time, since background threads run in real time while the
        // looper is idled by hand.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, so the loop ends here on timeout.
                fail("timed out");
            }
            try {
                // A short sleep gives background threads time between idles instead of spinning.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The SDK keeps singletons for the life of the process; a test starts a new process. */
    public static void resetStatics() {
        set("com.ralnevan.android.shellappsdk.RalnevanContext", "instance", null);
        set("com.ralnevan.android.shellappsdk.billing.PurchaseController", "running", false);
        set("com.ralnevan.android.shellappsdk.billing.PurchaseController", "instance", null);
        set("com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Controller", "instance", null);
        set("com.ralnevan.android.shellappsdk.api.RalnevanNotification", "sInstance", null);
        set("com.ralnevan.android.shellappsdk.util.AdvertisingIdHelper", "instance", null);
        set("com.ralnevan.android.shellappsdk.util.AdvertisingIdHelper", "cached", false);
        set("com.ralnevan.android.shellappsdk.util.AdvertisingIdHelper", "cachedId", null);
        // The PersistentUUID instance is kept and only its uuid field is cleared; the instance
        // must be non-null, because a null target here throws NullPointerException, which this
        // block does not catch.
        try {
            field("com.ralnevan.android.shellappsdk.util.PersistentUUID", "uuid")
                    .set(get("com.ralnevan.android.shellappsdk.util.PersistentUUID", "instance"), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        set("com.ralnevan.android.shellappsdk.remotenotification.RemoteNotificationController", "listener", null);
        set("com.ralnevan.android.shellappsdk.remotenotification.RemoteNotificationController", "client", null);
        set("com.ralnevan.android.shellappsdk.remotenotification.GcmIntentService", "notificationListener", null);
        set("com.ralnevan.android.shellappsdk.remotenotification.GcmIntentService", "notificationClient", null);
        ((Collection<?>) get("com.ralnevan.android.shellappsdk.billing.UserPurchaseLimitFlow", "cachedUserIds")).clear();
        ((Collection<?>) get("com.google.firebase.FirebaseApp", "APPS")).clear();
    }

    /**
     * Looks up a declared field by class name and opens it for access, so private statics of SDK
     * classes can be read and written.
     */
    private static Field field(String className, String name) throws ReflectiveOperationException {
        Field f = Class.forName(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Reads a static field; any reflection failure becomes an AssertionError carrying the cause.
     */
    private static Object get(String className, String name) {
        try {
            return field(className, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes a static field; any reflection failure becomes an AssertionError carrying the cause.
     */
    private static void set(String className, String name, Object value) {
        try {
            field(className, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
