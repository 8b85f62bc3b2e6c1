package jp.obtarel.android.http.util;

import android.content.Context;

/**
 * Holds the Android context used by a client.
 */
public class ContextHolder {
    private final Context context;

    /**
     * Create a holder
     * @param context the context to hold
     */
    public ContextHolder(Context context) {
        this.context = context;
    }

    /**
     * Retrieve the held context
     * @return the context
     */
    public Context getContext() {
        return context;
    }
}
