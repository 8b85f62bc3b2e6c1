/*
 * Persists registration values in one private SharedPreferences file, reached through a lazily
 * created shared instance. Writers commit synchronously, and readers return null or false for keys
 * never stored, so callers such as the token upload must handle absent values.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Accessor class to retrieve or save registration information from {@link SharedPreferences}
 */
public class RegistrationStore {

    private static RegistrationStore instance;

    public static RegistrationStore getInstance() {
        if (null == instance) {
            instance = new RegistrationStore();
        }
        return instance;
    }

    private SharedPreferences getPrefs(Context ctx) {
        // The application context is used, so the same preferences file is reached whichever
        // Activity or Service passes ctx.
        return ctx.getApplicationContext().getSharedPreferences("com.ralnevan.android.shellappsdk.service.registration", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor(Context ctx) {
        return getPrefs(ctx).edit();
    }

    public void saveString(Context ctx, String key, String data) {
        SharedPreferences.Editor editor = getEditor(ctx);
        editor.putString(key, data);
        // commit writes synchronously on the calling thread; its success flag is not checked here.
        editor.commit();
    }

    public void saveBoolean(Context ctx, String key, boolean data) {
        SharedPreferences.Editor editor = getEditor(ctx);
        editor.putBoolean(key, data);
        editor.commit();
    }

    public String getString(Context ctx, String key) {
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.getString(key, null);
    }

    public boolean isRemoteNotificationEnabled(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);
        // The flag reads false until saveBoolean stores true under this exact key.
        return prefs.getBoolean("use_remotenotification", false);
    }
}
