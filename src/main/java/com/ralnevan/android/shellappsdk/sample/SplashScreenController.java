/*
 * Shows and removes a full-screen splash overlay built from the "splash" layout, which is found by
 * name through Res. showSplashScreen stacks it over the activity's content. hideSplashScreen
 * removes it and drops the reference, so a second hide does nothing.
 */
package com.ralnevan.android.shellappsdk.sample;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SplashScreenController {


    private View mSplashView = null;

    /**
     * Display splash screen
     *
     * @param activity
     * @see android.app.Activity
     */
    @SuppressLint("InflateParams")
    public void showSplashScreen(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        mSplashView = inflater.inflate(Res.layout("splash"), null);
        activity.addContentView(mSplashView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Hide splash screen
     *
     * @param activity
     * @see android.app.Activity
     */
    public void hideSplashScreen(Activity activity) {
        if (mSplashView != null) {
            // addContentView placed the view under android.R.id.content, so that is where it is
            // removed from.
            mSplashView.setVisibility(View.INVISIBLE);
            ((ViewGroup) activity.findViewById(android.R.id.content)).removeView(mSplashView);
            mSplashView = null;
        }
    }
}
