package com.ralnevan.android.shellappsdk.sample;

import android.app.Application;

/**
 * Application class of the sample game
 *
 */
public class GameApplication extends Application {

    private static GameApplication sInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * Get the running application
     *
     * @return GameApplication
     */
    public static GameApplication getInstance() {
        return sInstance;
    }
}
