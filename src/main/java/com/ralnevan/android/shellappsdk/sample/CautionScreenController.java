/*
 * Shows a full-screen caution overlay that fades in and fades out five seconds later, or sooner if
 * fadeOut is called, and then starts the game's web view. The controller listens to its own
 * animations. The end of the fade-in arms the 5000 ms timer and enables skipping. fadeOut acts
 * only while skipping is enabled, and the end of the fade-out removes the overlay.
 */
package com.ralnevan.android.shellappsdk.sample;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.ralnevan.am.g12023022.lite.R;

public class CautionScreenController implements Animation.AnimationListener {

    private GameActivity mGameActivity = null;
    private View mCautionView = null;
    private Animation fadeIn = null;
    private Animation fadeOut = null;
    /**
     * True only between the end of the fade-in and the first fadeOut or hide, so the timer and a
     * direct skip share one fade-out.
     */
    private boolean isSkippEnable = false;

    /**
     * Fades out the caution screen after the display delay.
     */
    class sceneCautionHandler implements Runnable {
        @Override
        public void run() {
            fadeOut();
        }
    }


    /**
     * Caution screen display
     *
     * @param activity
     */
    @SuppressLint("InflateParams")
    public void showCautionScreen (GameActivity activity) {
        mGameActivity = activity;

        LayoutInflater inflater = activity.getLayoutInflater();
        mCautionView = inflater.inflate(Res.layout("caution"), null);
        activity.addContentView(mCautionView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Fade-in animation
        fadeIn = AnimationUtils.loadAnimation(mGameActivity.getApplicationContext(), R.anim.anim_fadein);
        fadeIn.setAnimationListener(this);
        mCautionView.startAnimation(fadeIn);
    }

    /**
     * Caution Screen Display Hidden
     *
     * @param activity
     */
    public void hideCautionScreen(Activity activity) {
        if (mCautionView != null) {
            mCautionView.setVisibility(View.INVISIBLE);
            ((ViewGroup) activity.findViewById(android.R.id.content)).removeView(mCautionView);
            mCautionView = null;
            isSkippEnable = false;
        }
    }

    /**
     * Fade out the caution screen display
     */
    public void fadeOut(){
        // The flag is cleared below, so whichever of the timer or a direct call comes first starts
        // the fade-out and the web view; later calls do nothing.
        if (isSkippEnable && mCautionView != null){
            fadeOut = AnimationUtils.loadAnimation(mGameActivity.getApplicationContext(), R.anim.anim_fadeout);
            fadeOut.setAnimationListener(this);
            mCautionView.startAnimation(fadeOut);
            mGameActivity.startWebView();
            isSkippEnable = false;
        }
    }

    /**
     * Get SkippEnable
     *
     * @return isSkippEnable
     */
    public boolean isSkippEnable(){
        return isSkippEnable;
    }

    public void onAnimationStart(Animation animation) {
    }

    /**
     * Starts the skip timer after the fade-in and hides the caution screen after the fade-out.
     *
     */
    public void onAnimationEnd(Animation animation) {
        // Compared by reference, because one listener serves both animations; the Handler posts to
        // the current thread's Looper.
        if (animation == fadeIn){
            new Handler().postDelayed(new sceneCautionHandler(), 5000);
            isSkippEnable = true;
        }else if (animation == fadeOut){
            hideCautionScreen(mGameActivity);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
