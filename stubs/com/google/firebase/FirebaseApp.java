/* Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common, not on Maven Central):
 * keeps the initialized apps, by name, in a static list. */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps initialized apps, one per name, in a static list; unlike the real class, it ignores the
 * context and options given.
 */
public class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private final String name;

    private FirebaseApp(String name) {
        this.name = name;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (APPS) {
            return new ArrayList<>(APPS);
        }
    }

    public String getName() {
        return name;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        return initializeApp(context, options, "[DEFAULT]");
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (APPS) {
            for (FirebaseApp app : APPS) {
                if (app.name.equals(name)) {
                    throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
                }
            }
            FirebaseApp app = new FirebaseApp(name);
            APPS.add(app);
            return app;
        }
    }
}
