package com.ralnevan.android.shellappsdk.widget;

/**
 * Error raised by the SDK's own code, e.g. a command it cannot handle.
 */
public class SDKException extends Exception {

    public SDKException(String message) {
        super(message);
    }
}
