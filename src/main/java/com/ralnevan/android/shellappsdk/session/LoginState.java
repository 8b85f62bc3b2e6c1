/*
 * Holds two flags, logged-in and persistent, which both start as false; only the logged-in flag
 * can be read back.
 */
package com.ralnevan.android.shellappsdk.session;

/**
 * Login status of the user in the session.
 */
public class LoginState {

    private boolean loggedIn;
    private boolean persistent;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
}
