package jp.obtarel.android.http.util;

import android.content.Context;

/**
 * The context holder that the SDK hands to its HTTP clients.
 */
public class HttpHelper extends ContextHolder {

    /**
     * Create a helper
     * @param context the context to hold
     */
    public HttpHelper(Context context) {
        super(context);
    }
}
