/*
 * Puts each android.util.Log call behind a per-level static flag, so callers can log freely and
 * only enabled levels reach the system log. As set, info, warn and error are written while verbose
 * and debug are dropped. Each level has a plain and a Throwable overload that check the same flag.
 */
package com.ralnevan.android.shellappsdk.util;

import android.util.Log;

/**
 * Log util for debugging
 */
public class Logger {
	/**
	 * enable log levels.
	 */
	private static boolean verboseEnabled = false;
	/**
	 * These flags are private and have no setters in this class, so changing which levels print
	 * means editing these initial values.
	 */
	private static boolean debugEnabled = false;
	private static boolean infoEnabled = true;
	private static boolean warnEnabled = true;
	private static boolean errorEnabled = true;

    /**
     * The caller still builds the message string even when this level is off, because only the Log
     * call is skipped.
     */
    public static void verbose(String tag, String msg) {
    	if(verboseEnabled) {
            Log.v(tag, msg);
    	}
    }

    public static void verbose(String tag, String msg, Throwable e) {
        if(verboseEnabled) {
            Log.v(tag, msg, e);
        }
    }

    public static void debug(String tag, String msg) {
    	if(debugEnabled) {
            Log.d(tag, msg);
    	}
    }

    public static void debug(String tag, String msg, Throwable e) {
        if(debugEnabled) {
            Log.d(tag, msg, e);
        }
    }

    public static void info(String tag, String msg) {
        if(infoEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void info(String tag, String msg, Throwable e) {
        if(infoEnabled) {
            Log.i(tag, msg, e);
        }
    }

    public static void warn(String tag, String msg) {
    	if(warnEnabled) {
            Log.w(tag, msg);
    	}
    }

    public static void warn(String tag, String msg, Throwable e) {
        if(warnEnabled) {
            Log.w(tag, msg, e);
        }
    }

    public static void error(String tag, String msg) {
    	if(errorEnabled) {
            Log.e(tag, msg);
    	}
    }

    public static void error(String tag, String msg, Throwable e) {
        if(errorEnabled) {
            Log.e(tag, msg, e);
        }
    }
}
