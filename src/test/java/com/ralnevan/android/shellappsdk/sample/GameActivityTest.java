/*
 * Runs the sample GameActivity through its start stages by stepping the main looper's clock in 100
 * ms slices. At each stage it names the layout the top view was inflated from. After splash and
 * caution, the content holds only the RalnevanWebView, which loads game_url with JavaScript on.
 * Bridge calls on that view then show that the session token request is a JWT verified with
 * PlatformServer's client secret. The printed lines are the start command's output for each stage.
 */
package com.ralnevan.android.shellappsdk.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.shellappsdk.GamePage;
import com.ralnevan.android.shellappsdk.PlatformServer;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.webkit.JSBridge;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sample app's start: splash, caution, then the game page. Also the README's start command,
 * which prints what each stage shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Rule
    public final PlatformServer platform = new PlatformServer();

    @Before
    public void noPlayStore() {
        GamePage.resetStatics();
        // Declaring the billing bind action unbindable makes any bind to it fail, as on a device
        // without the store.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
    }

    @Test
    public void startShowsSplashThenCautionThenTheGamePage() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        assertEquals("splash", stage(content));

        // 2000 ms of splash, after which the caution stage is on top.
        advance(2000);
        assertEquals("caution", stage(content));

        // A further 6000 ms moves past caution to the game page. The web view is then the only
        // child left.
        advance(500 + 5000 + 500);
        RalnevanWebView webView = (RalnevanWebView) content.getChildAt(0);
        assertEquals(1, content.getChildCount());
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("web view loads: " + url);
        assertEquals(activity.getString(Res.string("game_url")), url);
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // the page signs in: the app's own credentials sign the session token request
        JSBridge bridge = (JSBridge) shadowOf(webView).getJavascriptInterface("RalnevanJSBridge");
        // provideConfigs must come before authorization, so the session has its client id and
        // endpoints when the consent flow starts.
        bridge.call("ralnevan.provideConfigs", platform.configs("12023022-abc").toString(), "cb1");
        bridge.call("ralnevan.oauth.authorization", "{\"prompt\":\"consent\"}", "cb2");
        GamePage.idleUntil(() -> platform.requestsTo("/connect/session_token").size() == 1);
        // The request body is the JWT itself, verified below with the client secret's UTF-8 bytes.
        JWT token = JWT.parse(platform.requestsTo("/connect/session_token").get(0).getBody().readUtf8());
        assertTrue(token.verify(PlatformServer.clientSecret().getBytes("UTF-8")));
        System.out.println("session token request signed by: " + token.getHeader().getString("kid"));
    }

    private static String stage(ViewGroup content) {
        // The last child is drawn on top, so it is the stage being shown.
        View top = content.getChildAt(content.getChildCount() - 1);
        String name = top.getResources().getResourceEntryName(top.getSourceLayoutResId());
        System.out.println("shows: " + name);
        return name;
    }

    private static void advance(long millis) {
        // Stepping in 100 ms slices lets each delayed post run at its own time. A millis value
        // that is not a multiple of 100 rounds up, so 2050 steps 2100 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
