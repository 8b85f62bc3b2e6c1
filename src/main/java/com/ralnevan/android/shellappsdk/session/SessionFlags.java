package com.ralnevan.android.shellappsdk.session;

/**
 * Login and connect status of the session.
 */
public class SessionFlags extends LoginState {

    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * A logged out user is not connected either.
     */
    @Override
    public void setLoggedIn(boolean loggedIn) {
        super.setLoggedIn(loggedIn);
        connected &= loggedIn;
    }

    public void setStatus(boolean loggedIn, boolean connected) {
        setLoggedIn(loggedIn);
        setConnected(connected);
    }
}
