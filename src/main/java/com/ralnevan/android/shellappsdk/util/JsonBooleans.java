/*
 * Reads a JSON field as a boolean more leniently than JSONObject does. Both public methods fetch
 * the raw value with opt and run it through the shared converter. They differ only in what a
 * missing key yields: a default value, or an exception.
 */
package com.ralnevan.android.shellappsdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient boolean reading from JSON objects.
 */
public class JsonBooleans {

    /**
     * Converts to Boolean. Returns null for null. Accepts Boolean, "true"/"false" strings
     * (ignoring case) and integral numbers (non-zero is true); throws for other values.
     */
    private static Boolean toBoolean(Object value) throws JSONException {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A string other than true or false in any case, such as "yes" or "1", falls through to
        // the exception below.
        if (value instanceof String) {
            String string = (String) value;
            if ("true".equalsIgnoreCase(string)) {
                return true;
            } else if ("false".equalsIgnoreCase(string)) {
                return false;
            }
        } else if (value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long) {
            // Widening to long lets all four integral types share one test, so 2 gives true and 0
            // gives false; Float and Double are not listed, so 1.0 throws.
            return ((Number) value).longValue() != 0L;
        }
        throw new JSONException("Not convertible to boolean: " + value);
    }

    /**
     * Only a missing key falls back to defaultValue; a present but unconvertible value still
     * throws.
     */
    public static boolean optBoolean(JSONObject object, String key, boolean defaultValue)
            throws JSONException {
        Boolean result = toBoolean(object.opt(key));
        return result != null ? result : defaultValue;
    }
    
    public static boolean getBoolean(JSONObject object, String key) throws JSONException {
        Boolean result = toBoolean(object.opt(key));
        if (result == null) {
            throw new JSONException("No value for " + key);
        }
        return result;
    }
}
