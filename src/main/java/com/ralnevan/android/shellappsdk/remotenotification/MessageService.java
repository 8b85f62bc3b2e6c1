/*
 * Bridges Firebase Cloud Messaging callbacks into RemoteNotificationController: each incoming data
 * message is repacked into an Intent and handed to the controller, and a new token schedules a
 * registration job.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnevan.android.shellappsdk.util.Logger;

import java.util.Map;

/**
 * Receiver for FCM remote notifications.
 */
public class MessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //convert to a bundle based format and pass it on to the notification code
        Map<String, String> map = remoteMessage.getData();

        // Only six known keys are copied; a key missing from the data map is stored in the bundle
        // as a null string.
        Bundle bundle = new Bundle();
        bundle.putString("message", map.get("message"));
        bundle.putString("style", map.get("style"));
        bundle.putString("sound", map.get("sound"));
        bundle.putString("collapseKey", map.get("collapseKey"));
        bundle.putString("iconUrl", map.get("iconUrl"));
        bundle.putString("extras", map.get("extras"));

        Logger.verbose("MessageService", "Message: " + map.get("message"));

        // The action string is only a label here, because the intent is passed straight to the
        // controller rather than broadcast.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");

        intent.putExtras(bundle);
        RemoteNotificationController.handleReceivedIntent(this, intent);
    }

    @Override
    public void onNewToken(String s) {
        // The new token in s is not passed on; the scheduled job fetches the token itself.
        RemoteNotificationController.scheduleRegistrationJob(this);
    }
}
