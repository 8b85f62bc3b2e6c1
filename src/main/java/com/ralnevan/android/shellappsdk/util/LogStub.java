/*
 * Accepts log calls and discards them; the short form passes empty details.
 */
package com.ralnevan.android.shellappsdk.util;

public class LogStub {
    public static void log(String tag, String msg) {
        log(tag, msg, "");
    }

    public static void log(String tag, String msg, String details) {
    }
}
