/*
 * Holds the parameters of an OAuth-style error response, copied when the object is built. "error"
 * is required and "error_description" is optional.
 */
package com.ralnevan.android.shellappsdk.requester;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

public class OAuthError {

    private Map<String, String> parameters;

    public OAuthError(Map<String, String> parameters) {
        this.parameters = new HashMap<String, String>(parameters);
        // The check runs on the copy, so a map without "error" makes construction throw a JUnit
        // assertion error.
        Assert.assertNotNull(getError()); // required parameter
    }

    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    public String getError() {
        return parameters.get("error");
    }

    public String getErrorDescription() {
        return parameters.get("error_description");
    }
}
