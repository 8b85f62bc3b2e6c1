/*
 * Guesses on each measure pass whether a soft keyboard is showing by comparing the display height
 * with the top of the window's visible frame plus the height this layout is offered, and tells a
 * listener only when that guess changes.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.ralnevan.android.shellappsdk.util.Logger;

/**
 * Detect when soft keyboard is hidden or shown.
 *
 */
public class SoftKeyboardDetectingFrameLayout extends FrameLayout {

    /**
     * Reused on every measure pass instead of allocating a new Rect.
     */
    private Rect visibleFrame = new Rect();
    private KeyboardVisibilityListener listener;
    /**
     * Last reported state; it starts false, so a keyboard already up on the first measure is
     * reported once.
     */
    private boolean keyboardShown;

    public SoftKeyboardDetectingFrameLayout(Context context) {
        super(context);
    }

    public void setListener(KeyboardVisibilityListener listener) {
        this.listener = listener;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        
        // Requires an Activity context; any other context makes this cast throw.
        Activity activity = (Activity) getContext();
        Rect r = visibleFrame;
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        
        // For example, a 1920-pixel display, a frame top of 60 and an offered height of 1100 give
        // 760, above 100, so shown; an offered height of 1860 gives 0, so hidden.
        int heightDiff = (activity.getWindowManager().getDefaultDisplay().getHeight() - r.top - h);
        boolean isShown = heightDiff> 100; // if more than 100 pixels, its probably a keyboard
        if (isShown != keyboardShown) {
            this.keyboardShown = isShown;
            Logger.debug("SoftKeyboardDetectingFrameLayout", "onMeasure: h="
                    + h + ", isShown=" + isShown);
            if (listener != null) {
                listener.onKeyboardVisibilityChanged(isShown);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean isShown);
    }


}
