package com.ralnevan.android.shellappsdk.webkit;

import android.webkit.WebChromeClient;

/**
 * Chrome client of the SDK's web views.
 */
public class RalnevanWebChromeClient extends WebChromeClient {
}
