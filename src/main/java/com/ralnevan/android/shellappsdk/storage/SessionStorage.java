/*
 * Persists a RalnevanSession's login and connected flags, access token, session state and user id
 * in a private SharedPreferences file, and copies them back. saveSession writes the five values
 * under fixed keys and loadSession reads the same keys, so any new field must be added to both
 * methods.
 */
package com.ralnevan.android.shellappsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.android.shellappsdk.session.RalnevanSession;

public class SessionStorage {

    private static final String SESSION_PREFERENCES = "com.ralnevan.android.shellappsdk.storage.session";
    private static final String LOGIN = "login";
    private static final String CONNECTED = "connected";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String SESSION_STATE = "session_state";
    private static final String USER_ID = "user_id";

    private SharedPreferences preferences;

    public SessionStorage(Context context) {
        preferences = context.getSharedPreferences(SESSION_PREFERENCES, Context.MODE_PRIVATE);
    }

    public void loadSession(RalnevanSession session) {

        // Keys that were never saved fall back to false for the flags and null for the strings, so
        // loading before any save yields a logged-out, disconnected session with no token or user
        // id.
        boolean login = preferences.getBoolean(LOGIN, false);
        boolean connected = preferences.getBoolean(CONNECTED, false);
        String accessToken = preferences.getString(ACCESS_TOKEN, null);
        String sessionState = preferences.getString(SESSION_STATE, null);
        String userId = preferences.getString(USER_ID, null);

        session.getFlags().setLoggedIn(login);
        session.getFlags().setConnected(connected);
        session.setAccessToken(accessToken);
        session.setSessionState(sessionState);
        session.setUserId(userId);
    }

    public void saveSession(RalnevanSession session) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(LOGIN, session.getFlags().isLoggedIn());
        editor.putBoolean(CONNECTED, session.getFlags().isConnected());
        editor.putString(ACCESS_TOKEN, session.getAccessToken());
        editor.putString(SESSION_STATE, session.getSessionState());
        editor.putString(USER_ID, session.getUserId());
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting a failed write.
        editor.apply();
    }
}
