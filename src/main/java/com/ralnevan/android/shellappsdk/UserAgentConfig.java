/*
 * Supplies the SDK's fixed client identity, meaning its version, build hash and User-Agent suffix,
 * through a single shared instance created eagerly. getUserAgent appends the suffix only when it
 * is absent, so repeated calls never stack it, and validateUserAgent only logs an error when the
 * suffix is missing.
 */
package com.ralnevan.android.shellappsdk;

import com.ralnevan.android.shellappsdk.util.Logger;

public final class UserAgentConfig {
    public static final String RALNEVAN_CLIENT_SHELLAPPSDK_TYPE = "shellappsdk";
    public static final String RALNEVAN_CLIENT_SHELLAPPSDK_VERSION = "1.7.1";
    public static final String RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_HASH = "g4e1d3f4";
    public static final String RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_CONFIG = "release";
    private static final UserAgentConfig instance = new UserAgentConfig();
    private UserAgentConfig() {
    }

    public static UserAgentConfig getInstance() {
        return instance;
    }

    /**
     * For example, "Mozilla/5.0" becomes "Mozilla/5.0 Ralnevan-ShellApp-SDK-Android", and passing
     * that result in again returns it unchanged.
     */
    public String getUserAgent(String userAgent) {
        String userAgentSuffix = this.getUserAgentSuffix();
        return userAgent.contains(userAgentSuffix) ? userAgent : userAgent + userAgentSuffix;
    }

    public void validateUserAgent(String userAgent) {
        String userAgentSuffix = this.getUserAgentSuffix();
        if (!userAgent.contains(userAgentSuffix)) {
            Logger.error("UserAgentConfig", "Invalid User-Agent: " + userAgent);
        }

    }

    public String getBuildHash() {
        return RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_HASH;
    }

    public String getUserAgentSuffix() {
        return " Ralnevan-ShellApp-SDK-Android";
    }

    public String getVersion() {
        return RALNEVAN_CLIENT_SHELLAPPSDK_VERSION;
    }

    public String getXRequestedWithHttpClient() {
        return "AndroidHttpClient";
    }
}
