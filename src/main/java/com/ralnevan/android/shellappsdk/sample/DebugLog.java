package com.ralnevan.android.shellappsdk.sample;

/**
 * Debug log class; every call is a no-op.
 *
 */
public class DebugLog {

    /**
     * Verbose log
     *
     * @param tag
     * @param value
     */
    public static final void v(final String tag, final String value){
    }

    /**
     * Verbose log
     *
     * @param tag
     * @param value
     * @param tr
     */
    public static final void v(final String tag, final String value, final Throwable tr){
    }

    /**
     * Debug log
     *
     * @param tag
     * @param value
     */
    public static final void d(final String tag, final String value){
    }

    /**
     * Debug log
     *
     * @param tag
     * @param value
     * @param tr
     */
    public static final void d(final String tag, final String value, final Throwable tr){
    }

    /**
     * Error log
     *
     * @param tag
     * @param value
     */
    public static final void e(final String tag, final String value){
    }

    /**
     * Error log
     *
     * @param tag
     * @param value
     * @param tr
     */
    public static final void e(final String tag, final String value, final Throwable tr){
    }

    /**
     * Warning log
     *
     * @param tag
     * @param value
     */
    public static final void w(final String tag, final String value){
    }

    /**
     * Warning log
     *
     * @param tag
     * @param value
     * @param tr
     */
    public static final void w(final String tag, final String value, final Throwable tr){
    }

}
