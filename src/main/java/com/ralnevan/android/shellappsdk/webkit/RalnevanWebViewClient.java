package com.ralnevan.android.shellappsdk.webkit;

import android.webkit.WebViewClient;

/**
 * Keeps the pages of the SDK's web views inside the views.
 */
public class RalnevanWebViewClient extends WebViewClient {
}
