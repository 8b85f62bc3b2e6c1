/*
 * Handles incoming GCM intents on a worker thread. onHandleIntent sorts each intent by message
 * type and offers regular messages first to a static RemoteNotificationClient, then to a static
 * RemoteNotificationListener, and otherwise posts a system notification through showNotification.
 * That notification opens the app's launch activity, passing the message and the payload extras as
 * one JSON string. It uses a custom RemoteViews layout when the app defines the expected resources
 * and the payload has an icon URL or the largeIcon style. With an icon URL, an ImageDownloadTask
 * fetches the image and posts the notification only after the download ends.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationClient;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationListener;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationPayload;
import com.ralnevan.android.shellappsdk.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    // Remote notification listener in the app code
    private static RemoteNotificationListener notificationListener = null;

    /**
     * Optional hook shared by all instances: it can consume a message in onHandleIntent by
     * returning true from handleMessage, and it can modify every notification in postNotification
     * before it is shown.
     */
    private static RemoteNotificationClient notificationClient = null;

    public GcmIntentService() {
        // IntentService uses this name for its worker thread, so onHandleIntent runs off the main
        // thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.info("GcmIntentService", "Received Intent: " + intent.toString());

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Classifies the intent as a send error, a deleted-messages notice or a regular message;
        // any other type is ignored below.
        String messageType = gcm.getMessageType(intent);

        // An empty extras bundle skips all processing and goes straight to the completion call.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Logger.error("GcmIntentService", "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Logger.info("GcmIntentService", "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Copied to a local so that the null check and the call see the same client even
                // if setNotificationClient runs on another thread in between.
                RemoteNotificationClient client = notificationClient;
                if ((client != null) && (client.handleMessage(this, intent))) {
                    Logger.debug("GcmIntentService", "RemoteNotificationClient.handleMessage is invoked and returns true:" + client + ":" + this + ":" + intent);
                } else {
                    // Reached when no client is set or when handleMessage returns false.
                    deliverIntent(intent);
                }
            }
        }
        // Runs after every branch above, including ignored and empty intents, so the receiver's
        // completion call is never skipped.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Sets the listener that receives incoming notifications instead of the default notification display.
     * @param listener the listener to receive incoming notifications
     */
    public static void setNotificationListener(RemoteNotificationListener listener) {
        notificationListener = listener;
    }

    /**
     * Replaces the client used by onHandleIntent and postNotification; passing null restores the
     * default handling.
     */
    public static void setNotificationClient(RemoteNotificationClient client) {
        notificationClient = client;
    }

    private void deliverIntent(Intent intent) {
        // Read once into a local for the same reason as the client in onHandleIntent.
        RemoteNotificationListener listener = notificationListener;
        if (listener != null) {
            // A listener takes over display completely, and showNotification is not called.
            listener.handleReceive(this, intent);
        } else {
            showNotification(this, intent);
        }
    }

    /**
     * Builds and posts a notification for a GCM intent and is public so that other code can reuse
     * it. Nothing is posted if the app icon cannot be resolved, because icon then stays 0.
     */
    public static void showNotification(Context context, Intent intent) {
        final Intent gcm_intent = intent;
        CharSequence title = "";
        int icon = 0;
        try {
            PackageManager pm = context.getPackageManager();
            // If the lookup fails, the title stays empty and the icon stays 0, which skips the
            // whole notification below.
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            title = pm.getApplicationLabel(ai);
            if (title == null) {
                title = "";
            }
            icon = ai.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(gcm_intent);
        final String messageLong = payload.getMessage();
        // Both hold the same payload message: message becomes the ticker text and messageLong the
        // body text.
        String message = payload.getMessage();

        if (icon > 0) {
            final Notification notification = new Notification(
                    icon,
                    message,
                    System.currentTimeMillis());
            final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            launchIntent.putExtra("message", payload.getMessage());

            Map<String, String> data = payload.getExtras();
            try {
                JSONObject data_json = new JSONObject();
                // Each extra becomes a string property; the launched activity reads them back from
                // the "extras" extra as a single JSON string.
                for (String key : data.keySet()) {
                    data_json.put(key, data.get(key));
                }
                launchIntent.putExtra("extras", data_json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The current time, truncated to int, serves as the request code, so notifications
            // posted at different milliseconds get separate PendingIntents. Otherwise
            // FLAG_UPDATE_CURRENT would overwrite the extras of one already shown.
            final PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    (int) System.currentTimeMillis(),
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // A value of 0 turns off the default sound, vibration and lights, and FLAG_AUTO_CANCEL
            // removes the notification when it is tapped.
            notification.defaults = 0;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notification.contentIntent = pendingIntent;

            // getIdentifier returns 0 when the app defines no such resource, and any 0 here forces
            // the standard layout below.
            final int IMAGE_ID = context.getResources().getIdentifier("ralnevan_sas_notification_image", "id", context.getPackageName());
            final int TITLE_ID = context.getResources().getIdentifier("ralnevan_sas_notification_title", "id", context.getPackageName());
            final int TEXT_ID = context.getResources().getIdentifier("ralnevan_sas_notification_text", "id", context.getPackageName());
            final int TIME_ID = context.getResources().getIdentifier("ralnevan_sas_notification_time", "id", context.getPackageName());
            int LAYOUT_ID = 0;

            String content_time = "";

            // The largeIcon style shows the short date and time in the default locale; other
            // styles show only the time in US form, such as "3:07 PM".
            if ("largeIcon".equals(payload.getStyle())) { // constant for largeIcon layout style.
                LAYOUT_ID = context.getResources().getIdentifier("ralnevan_sas_notification_largeicon", "layout", context.getPackageName());
                content_time = DateFormat.getInstance().format(new Date());
            } else {
                LAYOUT_ID = context.getResources().getIdentifier("ralnevan_sas_notification_normal", "layout", context.getPackageName());
                content_time = new SimpleDateFormat("h:mm a", java.util.Locale.US).format(new Date(System.currentTimeMillis()));
            }

            // if sdk is previous 2.3, we use old notification layout.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || LAYOUT_ID <= 0 || IMAGE_ID <= 0 || TITLE_ID <= 0 || TEXT_ID <= 0 || TIME_ID <= 0
                    || !(( payload.getIconUrl() != null && payload.getIconUrl().length() > 0 ) || "largeIcon".equals(payload.getStyle()) ) ) {
                // Standard layout, used when the SDK is below Gingerbread, when any of the five
                // resources is missing, or when the payload has neither an icon URL nor the
                // largeIcon style. For example, a normal-style message without an icon URL lands
                // here.
                notification.setLatestEventInfo(context, title, messageLong, pendingIntent);
            } else {
                final RemoteViews views = new RemoteViews(context.getPackageName(), LAYOUT_ID);
                views.setTextViewText(TITLE_ID, title);
                views.setTextViewText(TEXT_ID, messageLong);
                views.setTextViewText(TIME_ID, content_time);
                notification.contentView = views;

                // Without an icon URL the app icon fills the image view, and the notification is
                // posted at once below.
                if (payload.getIconUrl() == null || payload.getIconUrl().length() == 0) {
                    views.setImageViewResource(IMAGE_ID, icon);
                } else {
                    final int defaultIconId = icon;
                    // setBitmap runs on the main thread after the download. It falls back to the
                    // app icon when the bitmap is null and only then posts the notification.
                    new ImageDownloadTask(){
                        @Override
                        protected void setBitmap(Bitmap b) {
                            if (b != null) {
                                views.setImageViewBitmap(IMAGE_ID, b);
                            } else {
                                views.setImageViewResource(IMAGE_ID, defaultIconId);
                            }

                            postNotification(context, payload.getCollapseKey(), notification, gcm_intent);
                        }
                    }.execute(payload.getIconUrl());

                    // Returns so that the notification is not posted here as well; the download
                    // task posts it later.
                    return;
                }
            }

            postNotification(context, payload.getCollapseKey(), notification, gcm_intent);
        }
    }

    /**
     * The collapse key is the tag and the id is always 1, so a notification with the same collapse
     * key replaces the earlier one, while different keys stack.
     */
    private static void postNotification(Context context, String tag, Notification notification, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteNotificationClient client = notificationClient;
        if (client !=  null) {
            // The client can change the notification just before it is shown.
            client.tweakNotification(notification, context, intent);
            Logger.debug("GcmIntentService", "RemoteNotificationClient.tweakNotification is invoked:" + notification + ":" + client + ":" + context + ":" + intent);
        }
        nm.notify(tag, 1, notification);
    }

    /**
     * Downloads a single image on a background thread and passes the result, or null on any
     * failure, to setBitmap.
     */
    private static class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... imageURLs) {
            Bitmap b = null;
            HttpURLConnection connection = null;
            try {
                // Only the first URL is used; any others passed to execute are ignored.
                URL url = new URL(imageURLs[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null when the data is not a decodable image, and the caller
                // handles that like a failed download.
                b = BitmapFactory.decodeStream(input);
                input.close();
            } catch (MalformedURLException e) {
                Logger.error("GcmIntentService", "Image URL is malformed: " + imageURLs[0]);
                e.printStackTrace();
            } catch (Exception e) {
                Logger.error("GcmIntentService", "Image not found at URL: " + imageURLs[0]);
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, so the connection is released whichever path was
                // taken.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return b;
        }

        /**
         * Override to receive the downloaded bitmap on the main thread.
         * @param b the downloaded bitmap, or null if the download failed
         */
        protected void setBitmap(Bitmap b) {
        }

        @Override
        protected void onPostExecute(Bitmap b){
            // onPostExecute runs on the main thread, so setBitmap overrides may update views
            // there.
            setBitmap(b);
        }
    }
}
