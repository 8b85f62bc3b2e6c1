/*
 * Sets up the shared RalnevanContext, shows a splash screen and then a caution screen, and can
 * host the game page in a RalnevanWebView. It sends browser callback intents to the context's
 * callback receiver and cancels a waiting sign-in when the game comes back without one. Billing is
 * bound in onCreate and unbound in onDestroy.
 */
package com.ralnevan.android.shellappsdk.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

/**
 * Game activity: splash, caution screen, then the game page in a RalnevanWebView
 *
 */
public class GameActivity extends Activity {

    /** Splash display time (ms) */
    private static final long SPLASH_TIME = 2000;

    private RalnevanContext mRalnevanContext = null;
    private RalnevanWebView mWebView = null;
    private SplashScreenController mSplashScreen = new SplashScreenController();
    private CautionScreenController mCautionScreen = new CautionScreenController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRalnevanContext = RalnevanContext.getInstance(this);
        // The client id and secret come from the string resources client_id and client_secret, and
        // requests go to the sandbox server.
        mRalnevanContext.setClientCredentials(getString(Res.string("client_id")), getString(Res.string("client_secret")),
                RalnevanContext.ServerMode.SANDBOX);
        mRalnevanContext.setFirebaseDefaultApp();
        // This binding is paired with the unbinding in onDestroy, so each created activity binds
        // exactly once.
        mRalnevanContext.getBillingController().bindBillingService(this);

        mSplashScreen.showSplashScreen(this);
        // The Handler is created on the main thread here, so the screen swap runs on that thread
        // after SPLASH_TIME, which is 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSplashScreen.hideSplashScreen(GameActivity.this);
                mCautionScreen.showCautionScreen(GameActivity.this);
            }
        }, SPLASH_TIME);
    }

    /**
     * Shows the game page under the caution screen, which is fading out
     */
    public void startWebView() {
        mWebView = new RalnevanWebView(this);
        // Adding at index 0 makes the web view the first child of the content view, so children
        // already there are drawn on top of it.
        mWebView.setRalnevanContext(mRalnevanContext);
        ((ViewGroup) findViewById(android.R.id.content)).addView(mWebView, 0,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.loadUrl(getString(Res.string("game_url")));
    }

    /**
     * Back in the game without the browser's callback: the waiting sign-in is canceled
     */
    @Override
    protected void onResume() {
        super.onResume();
        mRalnevanContext.getCallbackIntentReceiver().cancel();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an activity is reused, Android calls onNewIntent before onResume, so the receiver
        // gets the callback before the cancel in onResume runs.
        mRalnevanContext.getCallbackIntentReceiver().onReceiveIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Unbinding happens before super.onDestroy, while the activity is still valid.
        mRalnevanContext.getBillingController().unbindBillingService(this);
        super.onDestroy();
    }
}
