package com.ralnevan.android.shellappsdk.billing;

/**
 * UserPurchaseLimitLevel enumeration specifies level of purchase limit for user. There are 3 levels of limit which is
 * "high", "low" and "none".
 * 
 */
public enum UserPurchaseLimitLevel {

    HIGH("high"), LOW("low"), NONE("none");

    /**
     * Set only by the constructor.
     */
    private String mValue = null;

    private UserPurchaseLimitLevel(String value) {
        mValue = value;
    }

    /**
     * The string value of the purchase limit.
     * 
     * @return the corresponding string value of the purchase limit.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Retrieves the UserPurchaseLimitLevel corresponding to the value parameter passed-in.
     * 
     * @param value
     *            the string value of the purchase limit.
     * @return The corresponding UserPurchaseLimitLevel of the value parameter.
     * @throws IllegalArgumentException
     *             when the value of the parameter is invalid.
     */
    public static UserPurchaseLimitLevel fromValue(String value) throws IllegalArgumentException {
        // Matching is exact and case-sensitive. "High", "" or null throw IllegalArgumentException
        // with no message.
        if (HIGH.getValue().equals(value)) {
            return HIGH;
        } else if (LOW.getValue().equals(value)) {
            return LOW;
        } else if (NONE.getValue().equals(value)) {
            return NONE;
        } else {
            throw new IllegalArgumentException();
        }
    }

}
