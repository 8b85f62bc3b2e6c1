/*
 * Turns numeric billing result codes into readable "code:message" strings and converts server
 * result codes into the SDK's own error codes. Non-negative codes are store billing responses, -1
 * to -4 are successful outcomes, and codes from -1001 down are SDK and server failures. Every
 * non-zero value that mapServerError returns has an entry in the message table, so describe gives
 * each one a message.
 */
package com.ralnevan.android.shellappsdk.billing;

import java.util.HashMap;
import java.util.Map;

public class BillingResultCodes {

    /**
     * Filled once by the static block and only read after that; codes not in it, such as -1003,
     * describe as Unknown.
     */
    private static final Map<Integer, String> messages = new HashMap<Integer, String>();

    static {
        messages.put(0, "OK");
        messages.put(1, "User Canceled");
        messages.put(2, "Service Unavailable");
        messages.put(3, "Billing Unavailable");
        messages.put(4, "Item unavailable");
        messages.put(5, "Developer Error");
        messages.put(6, "Error");
        messages.put(7, "Item Already Owned");
        messages.put(8, "Item not owned");

        messages.put(-1, "Complete Success");
        messages.put(-2, "OK, Purchase already processed");
        messages.put(-3, "OK, Purchase already processed and consumed successfully");
        messages.put(-4, "OK, Item not owend");

        messages.put(-1001, "Remote exception during initialization");
        messages.put(-1002, "Bad response received");
        messages.put(-1004, "Send intent failed");
        messages.put(-1006, "Unknown purchase response");

        messages.put(-1008, "Bad response received from Ralnevan server");
        messages.put(-1009, "Some server error in Ralnevan server");
        messages.put(-1010, "Failed signature validation in Ralnevan server");
        messages.put(-1011, "Cannot start sequence because another sequence is running");
        messages.put(-1012, "Google in-app billing V3 is not supported in this device");

        messages.put(-1013, "Unknown error in Ralnevan server");
        messages.put(-1014, "Unknown error");
        messages.put(-1015, "Lack of balance");
        messages.put(-1016, "Restricted");
        messages.put(-1017, "Invalid JWT sign");
        messages.put(-1018, "Not found product");
        messages.put(-1019, "Caonnot play account");
        messages.put(-1020, "Force stop charge");
        messages.put(-1021, "Restricted user");
        messages.put(-1022, "Exceed monthly limit");
        messages.put(-1023, "Already processed");
        messages.put(-1024, "Under maintenance");
    }

    /**
     * Looks the code up and puts the number in front; for example, 7 gives "7:Item Already Owned"
     * and 42 gives "42:Unknown".
     */
    public static String describe(int code) {
        final String message = messages.get(code);
        if (message != null) {
            return String.valueOf(code) + ":" + message;
        }
        return String.valueOf(code) + ":Unknown";
    }

    // map server error to SDK modified billing error code.
    public static int mapServerError(int result_code) {
        // Server code 0 passes through as success, and each listed server code maps to one SDK
        // code. For example, 101 becomes -1015 (Lack of balance) and 300 becomes -1024, while any
        // other value, such as 999, becomes -1013.
        switch (result_code) {
            case 0:
                return 0;
            case 200:
                return -1023;
            case 100:
                return -1009;
            case 101:
                return -1015;
            case 102:
                return -1016;
            case 103:
                return -1010;
            case 104:
                return -1017;
            case 105:
                return -1018;
            case 106:
                return -1019;
            case 107:
                return -1020;
            case 108:
                return -1021;
            case 109:
                return -1022;
            case 300:
                return -1024;
            default:
                return -1013;
        }
    }
}
