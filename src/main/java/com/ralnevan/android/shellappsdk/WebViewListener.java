/*
 * Callbacks for a view being closed and for a requested URL, given as a string and as a Uri.
 */
package com.ralnevan.android.shellappsdk;

import android.net.Uri;

public interface WebViewListener {
    void onViewClosed();

    void onUrlRequested(String url, Uri uri);
}
