/*
 * A frame layout that inflates a dialog layout found by resource name, puts a WebView (a
 * BrowserWebView by default) into its holder, and wires a footer with close and back buttons, a
 * progress view and an app icon. initView runs in order: create the WebView, inflate, fill the
 * holder, find the footer views, hide progress, hook keyboard visibility, attach button listeners.
 * The back button and the hardware back key both step back through the WebView's history, and the
 * close button reports to an OnBackToGameClickedListener. getDialogTheme separately picks a
 * translucent theme that matches a parent Activity's fullscreen flag.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.shellappsdk.util.Logger;

public class DashboardView extends SoftKeyboardDetectingFrameLayout {

    public interface OnBackToGameClickedListener {
        void onBackToGameClicked(DashboardView dialog);
    }

    private WebView webView;
    private ImageButton closeButton;
    private LinearLayout progressView;
    private ImageButton backButton;
    private View footerView;
    private RelativeLayout dialogLayout;
    OnBackToGameClickedListener backToGameListener;

    public DashboardView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Called from the constructor before any subclass fields are initialized, so an override must
     * not depend on its own instance state.
     */
    protected WebView createWebView(Context context) {
        return new BrowserWebView(context);
    }
    

    private void initView(Context context) {
		//Initialize WebView
		webView = createWebView(context);
		
		// On API 11 and later the WebView gets a software layer; setSoftwareLayer targets that
		// level and is reached only behind this check.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			this.setSoftwareLayer(webView);
		}

        //Inflate layout
        int layoutId = context.getResources().getIdentifier("ralnevan_sas_dialog", "layout", context.getPackageName());
        // Layout and view IDs are resolved by name in the context's package at runtime, not
        // through a generated R class; inflating with no parent means the root's XML layout
        // attributes are ignored, and addView below attaches it with this frame's defaults.
        dialogLayout = (RelativeLayout) LayoutInflater.from(context).inflate(layoutId, null);
        
        int holderId = context.getResources().getIdentifier("ralnevan_sas_dialog_webview_holder", "id", context.getPackageName());
        LinearLayout holder = (LinearLayout) dialogLayout.findViewById(holderId);
        if(holder != null)
        {
            holder.addView(webView);
        }
        else
        {
            Logger.warn("DashboardView", "Webview holder is null!!");
        }


        // Must run after inflation because it searches dialogLayout, and before
        // setupButtonListeners, which reads the button fields it sets.
        setupFooter(context);
        progressView = (LinearLayout) dialogLayout.findViewById(getResourceId(context, "ralnevan_sas_dialog_progress_view"));
        // Starts hidden; INVISIBLE keeps the progress view's space in the layout, unlike GONE.
        hideProgress();
		
		// The footer is hidden while the soft keyboard shows and comes back when the keyboard
		// goes.
		setListener(new KeyboardVisibilityListener() {
		    
		    @Override
		    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
		    	if (keyboardVisible) {
	                if (footerView != null) {
	                    footerView.setVisibility(GONE);
	                }
		        } else {
	                if (footerView != null) {
	                    footerView.setVisibility(VISIBLE);
	                }
		        }
		    }
        });

		addView(dialogLayout);
        setupButtonListeners();
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setSoftwareLayer(View view){
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
    
	private void setupButtonListeners() {
		// Buttons missing from the layout are skipped instead of raising a NullPointerException.
		if (closeButton != null) {
        	closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	notifyBackToGame();
                }
            });
        }
        if (backButton != null) {
        	backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no history, a tap on the back button does nothing.
                    if(webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        }
	}

    private void setupFooter(Context context)
    {
    	//Get view objects
        footerView = dialogLayout.findViewById(getResourceId(context, "ralnevan_sas_dialog_footer"));
        closeButton = findImageButton(getResourceId(context, "ralnevan_sas_dialog_close"));
        backButton = findImageButton(getResourceId(context, "ralnevan_sas_dialog_back"));
        // The back button starts disabled; callers turn it on through setBackButtonEnabled, since
        // nothing in this class enables it.
        backButton.setEnabled(false);
        ImageView gameIcon = ((ImageView) dialogLayout.findViewById(getResourceId(context, "ralnevan_sas_dialog_game_icon")));
        if(gameIcon != null)
        {
        	// Shows the host application's icon, read from its ApplicationInfo.
        	gameIcon.setImageDrawable(context.getPackageManager().getApplicationIcon(context.getApplicationInfo()));
        }
    }
    
	private void notifyBackToGame() {
		if (backToGameListener != null) {
			backToGameListener.onBackToGameClicked(this);
		}
	}

	public void setOnBackToGameClickedListener(OnBackToGameClickedListener listener) {
		this.backToGameListener = listener;
	}
	
	public void showProgress() {
        if (progressView != null) {
        	progressView.setVisibility(VISIBLE);
        }
	}
	
	public void hideProgress() {
        if (progressView != null) {
        	progressView.setVisibility(INVISIBLE);
        }
	}

	private ImageButton findImageButton(int id) {
        return (ImageButton)dialogLayout.findViewById(id);
    }
	
	private int getResourceId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
	
	public void setBackButtonEnabled(boolean isEnabled) {
        backButton.setEnabled(isEnabled);
    }
	
	/**
	 * Get the webView of this dialog.
	 * @return WebView
	 */
	public WebView getWebView() {
		return this.webView;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is checked; back steps the WebView's history and consumes the key when
        // this view is shown and has history, and otherwise the event goes to normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (this.isShown()) {
                        if(webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
	
	public static int getDialogTheme(Context context) {
        // Pick a translucent theme matching the parent's fullscreen state
        Activity parentActivity;
        // A context that is not an Activity, or an Activity with no window, falls back to the
        // fullscreen translucent theme.
        try {
            parentActivity = (Activity) context;
        } catch (ClassCastException e) {
            Logger.warn("DashboardView", "Received context is not a activity.", e);
            return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen; // Default
        }
        if (parentActivity.getWindow() == null) {
            Logger.warn("DashboardView", "Parent activity is not visible.");
            return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen; // Default
        }
        // Example: a parent window with FLAG_FULLSCREEN set gives
        // Theme_Translucent_NoTitleBar_Fullscreen, and one without it gives
        // Theme_Translucent_NoTitleBar.
        boolean parentFullscreen = (parentActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        if (parentFullscreen) {
            Logger.debug("DashboardView", "The parent of Dialog is fullscreen.");
            return android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
        } else {
            Logger.debug("DashboardView", "The parent of Dialog is not fullscreen.");
            return android.R.style.Theme_Translucent_NoTitleBar;
        }
	}
}
