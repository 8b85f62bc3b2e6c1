/* Stand-in for Firebase's FirebaseMessagingService (com.google.firebase:firebase-messaging, not on Maven Central):
 * a plain Service whose message and new-token callbacks do nothing unless overridden. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
