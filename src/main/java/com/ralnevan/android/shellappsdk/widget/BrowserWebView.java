/*
 * Builds a full-size WebView on JSBridgingWebView with scroll bars hidden and JavaScript and DOM
 * storage turned on, attaches the Activity's RalnevanContext, and registers the
 * OpenUrlInBrowserHandler bridge handler under one name that page script can call.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.bridge_handler.OpenUrlInBrowserHandler;
import com.ralnevan.android.shellappsdk.webkit.JSBridgingWebView;

public class BrowserWebView extends JSBridgingWebView {
	
	/**
	 * A single MATCH_PARENT params object, shared by every instance.
	 */
	private static final FrameLayout.LayoutParams FULL_SIZE_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    @SuppressLint("SetJavaScriptEnabled")
    public BrowserWebView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setLayoutParams(FULL_SIZE_PARAMS);
        // The context is cast to Activity, so building this view from any other kind of Context
        // throws ClassCastException.
        setRalnevanContext(RalnevanContext.getInstance((Activity) context));
        registerBridgeHandlers();
    }
        
    /**
     * Register the JS-native interfaces here
     */
	private void registerBridgeHandlers() {
        registerHandler("ralnevan.ui.openURLInBrowser", OpenUrlInBrowserHandler.class);
    }
}
