/*
 * Receives remote notification intents and either hands them to an app-supplied listener or
 * client, or builds and posts a system notification; it also registers the device's FCM token with
 * the server. Display goes straight to showNotification unless the payload has an icon URL, in
 * which case a FirebaseJobDispatcher job re-enters showNotification from FcmRalnevanJobService and
 * ImageDownloadTask fetches the icon in the background. Token registration is a second job tag:
 * fetchFcmToken gets the token on a background AsyncTask, then uploadToken sends it by JSON-RPC
 * using values read from RegistrationStore. The static listener and client fields are shared by
 * all paths, and because onStartJob returns true, a job stays open until a later step calls
 * jobFinished.
 */
package com.ralnevan.android.shellappsdk.remotenotification;

import android.app.Notification;
import android.app.NotificationChannel;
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
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.api.DeviceBundleInfo;
import com.ralnevan.android.shellappsdk.api.RemoteNotification;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationClient;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationListener;
import com.ralnevan.android.shellappsdk.api.RemoteNotificationPayload;
import com.ralnevan.android.shellappsdk.bridge_handler.LoginUtils;
import com.ralnevan.android.shellappsdk.network.JsonResponseHandler;
import com.ralnevan.android.shellappsdk.network.OAuthHttpClient;
import com.ralnevan.android.shellappsdk.util.CryptoUtils;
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

import jp.obtarel.android.http.HttpRequest;
import jp.obtarel.android.http.util.ContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller class to handle incoming remote notifications.
 */
public class RemoteNotificationController {
    /**
     * Shared by all calls; while set, it receives every incoming intent and this class displays
     * nothing itself.
     */
    private static RemoteNotificationListener listener;
    /**
     * Consulted only when no listener is set; postNotification also lets it modify each
     * notification before posting.
     */
    private static RemoteNotificationClient client;

    /**
     * Set the global RemoteNotificationListener (optional, only used if the app overrides the default notification display behavior).
     * While a listener is set, RemoteNotificationController passes the received intent to it and does not display the notification.
     * @param anotherListener The listener
     */
    public static void setListener(RemoteNotificationListener anotherListener) {
        listener = anotherListener;
    }

    /**
     * Set the client to receive remote notification event. RemoteNotificationController will call RemoteNotificationClient.handleMessage method
     * if the client is not null and there is no RemoteNotificationListener.
     * Setting this client to null will stop to call any method of the client.
     * @param aClient The RemoteNotificationClient object
     */
    public static void setClient(RemoteNotificationClient aClient) {
        client = aClient;
    }

    /**
     * Picks one of three outcomes: the listener takes the intent, the client consumes it by
     * returning true from handleMessage, or the notification is shown, either directly or through
     * a job when an icon URL is present.
     */
    protected static void handleReceivedIntent(Context context, Intent intent) {
        //Call any custom handler (if it exists)
        RemoteNotificationListener listener = RemoteNotificationController.listener;
        RemoteNotificationClient client = RemoteNotificationController.client;
        // The fields were copied into locals above, so each branch sees one consistent value even
        // if a setter runs meanwhile.
        if (null != listener) {          //listener exists; pass control to it
            listener.handleReceive(context, intent);
        } 
        else {  //no listener: display the notification unless the client handles it
            // show the message if the app does not register a client or the client does not handle the message
            if (null == client || false == client.handleMessage(context, intent)) {
                // Check whether we have the icon URL
                String iconUrl = intent.getExtras().getString("iconUrl");
                // A non-empty icon URL means a download is needed, so display moves into a job; an
                // empty string counts as no icon and the notification is shown at once.
                if (null != iconUrl && iconUrl.length() > 0) {
                    Bundle extra = new Bundle();
                    // The whole intent is parcelled into the job extras and read back under this
                    // same key by FcmRalnevanJobService.
                    extra.putParcelable("notification_intent", intent);
                    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                    // The tag iconUrlJobTag selects the showNotification branch in onStartJob, so
                    // both strings must stay identical.
                    Job myJob = dispatcher.newJobBuilder()
                            .setService(FcmRalnevanJobService.class)
                            .setTag("iconUrlJobTag")
                            .setExtras(extra)
                            .build();
                    dispatcher.schedule(myJob);
                }
                else {
                    // A null params marks a call made outside a job, so no jobFinished is
                    // attempted.
                    showNotification(context, intent, null);
                }
            } else {
                Logger.verbose("RemoteNotificationController", "RemoteNotificationClient.handleMessage is invoked and returns true:" + client + ":" + context + ":" + intent);
            }
        }
    }

    /**
     * Shows SAS remote notification when an incoming notification is received from server
     *
     * @param ctx the context used to build and post the notification
     * @param intent the intent carrying the notification payload
     * @param params the job parameters, or null when not run from a job
     */
    public static void showNotification(Context ctx, Intent intent, JobParameters params) {
        // The drawable is looked up by name at runtime in the host app's resources; getIdentifier
        // returns 0 when no such name exists.
        String sas_rn_icon = "rn_icon"; //Note: this name should be consistent with the drawable name, which is strict to filename rule.
        //We cannot use something like "rn-icon", because it results in an error in generating R.java
        int iconId = ctx.getResources().getIdentifier(sas_rn_icon, "drawable", ctx.getPackageName());
        // Falls back to a drawable named icon; if that lookup also returns 0, the iconId > 0 check
        // below means no notification is built at all.
        if (iconId == 0) {
            //Use application icon when SAS remote notification icon is not defined
            iconId = ctx.getResources().getIdentifier("icon", "drawable", ctx.getPackageName());
        }

        //Use app name as notification title
        CharSequence title = "";
        // The title stays empty if the package lookup throws or the label comes back null.
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            title = pm.getApplicationLabel(info);
            if (title == null) {
                title = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        RemoteNotificationPayload payload = RemoteNotification.extractPayloadFromIntent(intent);

        // The payload message serves as both the ticker and the body text.
        String ticker = payload.getMessage();
        CharSequence text = payload.getMessage();

        if (iconId > 0) {
            Notification notification = new Notification(iconId, ticker, System.currentTimeMillis());

            // Tapping the notification opens the app's launch Activity, carrying the message plus
            // the extras serialized as a JSON string.
            Intent notificationIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            notificationIntent.putExtra("message", payload.getMessage());

            // extras are given by user so they may be anything
            // parsing them is up to the developer.
            Map<String, String> extras = payload.getExtras();

            // convert extras to json
            try {
                // Each extra becomes a string property; for example extras {a=1} yield the string
                // {"a":"1"}. A JSONException drops only the extras, and the intent still carries
                // the message.
                JSONObject extrasJSONObject = new JSONObject();
                for (String key : extras.keySet()) {
                    extrasJSONObject.put(key, extras.get(key));
                }
                notificationIntent.putExtra("extras", extrasJSONObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The current time truncated to int is the request code, so notifications created in
            // different milliseconds get separate PendingIntents instead of FLAG_UPDATE_CURRENT
            // overwriting one with the other's extras.
            PendingIntent pi = PendingIntent.getActivity(ctx,
                    (int) System.currentTimeMillis(),
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notification.defaults = 0;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.contentIntent = pi;

            // The layout and all four view ids must exist in the host app; if any lookup returns
            // 0, the custom layout is skipped and the builder's standard layout is used.
            int notificationViewId = ctx.getResources().getIdentifier("ralnevan_sas_notification_image", "id", ctx.getPackageName());
            int notificationTitleId = ctx.getResources().getIdentifier("ralnevan_sas_notification_title", "id", ctx.getPackageName());
            int notificationDescId = ctx.getResources().getIdentifier("ralnevan_sas_notification_text", "id", ctx.getPackageName());
            int notificationTimestampId = ctx.getResources().getIdentifier("ralnevan_sas_notification_time", "id", ctx.getPackageName());

            int notificationStyleId;
            String timestamp;
            // The largeIcon style shows the default locale's short date and time; other styles
            // show only the time, for example 3:07 PM with US AM/PM markers.
            if ("largeIcon".equals(payload.getStyle())) {
                notificationStyleId = ctx.getResources().getIdentifier("ralnevan_sas_notification_largeicon", "layout", ctx.getPackageName());
                timestamp = DateFormat.getInstance().format(new Date());
            } else {
                notificationStyleId = ctx.getResources().getIdentifier("ralnevan_sas_notification_normal", "layout", ctx.getPackageName());
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
                timestamp = sdf.format(new Date(System.currentTimeMillis()));
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
            builder.setSmallIcon(iconId);
            builder.setTicker(ticker);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setContentIntent(pi);
            builder.setAutoCancel(true);

            // Android O and later require a channel; the package name is the channel id, matching
            // the channel that postNotification creates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(ctx.getPackageName());
            }

            final Notification builtNotification = builder.build();
            // The custom view is used only when every resource exists and the payload has either
            // an icon URL or the largeIcon style; for example, style normal with no icon URL takes
            // the plain builder path.
            if (notificationStyleId > 0 && notificationViewId > 0 && notificationTitleId > 0 && notificationDescId > 0
                    && notificationTimestampId > 0 && ((null != payload.getIconUrl() && payload.getIconUrl().length() > 0) || "largeIcon".equals(payload.getStyle()))) {
                final RemoteViews view = new RemoteViews(ctx.getPackageName(), notificationStyleId);
                view.setTextViewText(notificationTitleId, title);
                view.setTextViewText(notificationDescId, text);
                view.setTextViewText(notificationTimestampId, timestamp);
                // Assigning contentView after build replaces the builder's layout with the custom
                // RemoteViews.
                builtNotification.contentView = view;
                // Final copies let the anonymous task read these values after this method has
                // returned.
                final int defaultIconId = iconId;
                final RemoteNotificationPayload payloadRef = payload;

                // The largeIcon style without an icon URL puts the app icon in the image slot and
                // posts at once, with no download.
                if (payload.getIconUrl() == null || payload.getIconUrl().length() == 0) {
                    view.setImageViewResource(notificationViewId, defaultIconId);
                    postNotification(ctx, payload.getCollapseKey(), builtNotification, intent);
                } else {
                    // The download runs in doInBackground, and onPostExecute runs on the main
                    // thread to fill the image slot and post the notification.
                    new ImageDownloadTask() {

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            applyBitmap(bitmap);
                        }

                        protected void applyBitmap(final Bitmap bitmap) {
                            // A failed download yields null, so the default icon fills the slot
                            // and the notification is still posted.
                            if (null != bitmap) {
                                view.setImageViewBitmap(notificationViewId, bitmap);
                            } else {
                                view.setImageViewResource(notificationViewId, defaultIconId);
                            }

                            postNotification(ctx, payloadRef.getCollapseKey(), builtNotification, intent);

                            // The job is ended only after posting, because it stays open until
                            // jobFinished is called; the ClassCastException catch covers a ctx
                            // that is not a JobService.
                            try {
                                if (params != null) {
                                    ((JobService) ctx).jobFinished(params, false);
                                }
                            } catch (ClassCastException e) {
                                e.getStackTrace();
                            }
                        }

                    }.execute(payload.getIconUrl());
                }
            } else {
                // For the plain builder notification nothing is left to wait for, so it is posted
                // and the job ends right away.
                postNotification(ctx, payload.getCollapseKey(), builtNotification, intent);
                finishJob(ctx, params);
            }
        }
    }

    /**
     * Ends the job without rescheduling, and does nothing when params is null; when params is set,
     * ctx must be the running JobService.
     */
    private static void finishJob(Context ctx, JobParameters params) {
        if (params != null) {
            ((JobService) ctx).jobFinished(params, false);
        }
    }

    /**
     * Every posting path in this class goes through here, so a registered client's
     * tweakNotification sees each notification before it is shown.
     */
    private static void postNotification(Context ctx, String collapseKey, Notification notification, Intent intent) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(ns);

        // Give developers a way to tweak the notification before showing it
        RemoteNotificationClient client = RemoteNotificationController.client;
        if (null != client) {
            client.tweakNotification(notification, ctx, intent);
            Logger.verbose("RemoteNotificationController", "RemoteNotificationClient.tweakNotification is invoked:" + notification + ":" + client + ":" + ctx + ":" + intent);
        }

        // Creating a channel that already exists does not add a duplicate, so repeating this on
        // every post keeps the channel present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager pm = ctx.getPackageManager();
            String channelDesc = ctx.getApplicationInfo().loadLabel(pm).toString();
            NotificationChannel channel = new NotificationChannel(ctx.getPackageName(), channelDesc,
                    NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(channel);
        }

        // The id is fixed at 1, so the collapse key acts as the tag: a new message with the same
        // key replaces the one shown, while a different key adds another notification.
        nm.notify(collapseKey, 1, notification);
    }

    /**
     * Called from MessageService.onNewToken; the tag RegistrationJobTag routes the job to
     * fetchFcmToken in onStartJob.
     */
    protected static void scheduleRegistrationJob(Context ctx) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(ctx));
        Job myJob = dispatcher.newJobBuilder()
                .setService(FcmRalnevanJobService.class)
                .setTag("RegistrationJobTag")
                .build();
        dispatcher.schedule(myJob);
    }

    /**
     * Reads the sender id through LoginUtils and ends the job at once when none is configured;
     * otherwise it fetches the token in the background and hands it to uploadToken from
     * onPostExecute.
     */
    public static void fetchFcmToken(Context context, final JobParameters params) {
        final Context ctx = context;
        String fcmId = LoginUtils.getFcmSenderId(context);
        if (fcmId == null || fcmId.length() <= 0) {
            finishJob(ctx, params);
            return;
        }
        AsyncTask<String, Void, String> fetchTokenTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... senderIds) {
                return fetchToken(senderIds);
            }

            @Override
            protected void onPostExecute(String token) {
                registerToken(token);
            }

            protected String fetchToken(String... senderIds) {
                String registeredToken = null;

                try {
                    // getToken blocks on network work, so it runs in doInBackground; any exception
                    // is logged and leaves the result null.
                    registeredToken = FirebaseInstanceId.getInstance().getToken(senderIds[0], "FCM");
                    Logger.debug("RemoteNotificationController", "senderId : " + senderIds[0] + " registrationId : " + registeredToken);

                } catch (Exception e) {
                    Logger.error("RemoteNotificationController", e.toString());
                }

                return registeredToken;
            }

            protected void registerToken(String registrationToken) {
                // A null or empty token means the fetch failed, so the job ends without an upload.
                if (registrationToken != null && registrationToken.length() > 0) {
                    uploadToken(ctx, registrationToken, params);
                } else {
                    finishJob(ctx, params);
                }
            }
        };
        fetchTokenTask.execute(fcmId);
    }

    /**
     * Needs an access token saved in RegistrationStore; without one, the job ends and nothing is
     * sent.
     */
    protected static void uploadToken(final Context ctx, final String registrationToken, final JobParameters params) {
        RegistrationStore regStore = RegistrationStore.getInstance();
        final String accessToken = regStore.getString(ctx, "access_token");
        if (null == accessToken || accessToken.length() <= 0) {
            Logger.debug("RemoteNotificationController", "アクセストークン NULL");
            finishJob(ctx, params);
            return;
        }

        // The stored device id is sent as its SHA-1 hex digest, not in raw form.
        String deviceId = CryptoUtils.sha1Hex(regStore.getString(ctx, "device_id"));
        String packageName = ctx.getPackageName();
        String os = "FCM";
        DeviceBundleInfo info = new DeviceBundleInfo(registrationToken, deviceId, packageName, os);

        // The strings @app and @me are sent literally, alongside the token object and revokeAll
        // set to true.
        final JSONObject rpcParams = new JSONObject();
        try {
            rpcParams.put("appId", "@app");
            rpcParams.put("userId", "@me");
            rpcParams.put("token", info.toJson());
            rpcParams.put("revokeAll", true);
        } catch (Exception e) {
            e.getStackTrace();
            return;
        }

        String endpoint = regStore.getString(ctx, "endpoint_url");
        final OAuthHttpClient oAuthHttpClient = new OAuthHttpClient(2, accessToken);
        oAuthHttpClient.setContextHolder(new ContextHolder(ctx));
        oAuthHttpClient.setUrl(endpoint);

        final HttpRequest request = new HttpRequest();
        request.setHeader("User-Agent",
                regStore.getString(ctx, "user_agent"));
        request.setHeader("X-Requested-With",
                UserAgentConfig.getInstance().getXRequestedWithHttpClient());

        Logger.verbose("RemoteNotificationController", "requesting: " + endpoint);
        final String funcName = "remotenotification.updateToken";
        // Both the success and the error callback end the job, so it stays open until the server
        // answers either way.
        oAuthHttpClient.callJsonRpc(request, funcName, rpcParams, new JsonResponseHandler() {
            @Override
            public void onObjectResponse(JSONObject jsonObject) {
                finishJob();
                Logger.debug("RalnevanJsonHttpResponseHandler", "updateRemoteNotificationToken response from server: " + jsonObject);
            }

            @Override
            public void onError(RalnevanError error, JSONObject response) {
                finishJob();
                Logger.error("RalnevanJsonHttpResponseHandler", "updateRemoteNotificationToken - request failure: " + error);
                Logger.error("RalnevanJsonHttpResponseHandler", error.toString());
            }

            // This local helper shadows the static finishJob and additionally catches a
            // ClassCastException when ctx is not a JobService.
            public void finishJob() {
                try {
                    if (params != null) {
                        ((JobService) ctx).jobFinished(params, false);
                    }
                } catch (ClassCastException e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * Downloads one image in the background and returns null on any failure, which the caller
     * answers by showing the default icon.
     */
    private static class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            return downloadBitmap(urls);
        }

        protected Bitmap downloadBitmap(String... urls) {
            Bitmap image = null;
            HttpURLConnection connection = null;
            try {
                // Only the first URL is used; any further arguments are ignored.
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream also returns null for data it cannot decode, such as a body that is
                // not an image.
                image = BitmapFactory.decodeStream(input);
                input.close();
            } catch (MalformedURLException e) {
                Logger.error("RemoteNotificationController", "Image URL is malformed: " + urls[0]);
                e.printStackTrace();
            } catch (Exception e) {
                Logger.error("RemoteNotificationController", "Image not found at URL: " + urls[0]);
                e.printStackTrace();
            } finally {
                // The connection is disconnected on success and failure alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return image;
        }

    }

    /**
     * One job service handles both job tags; it is public static so the system can create it as a
     * standalone service.
     */
    public static class FcmRalnevanJobService extends JobService {
        @Override
        public boolean onStartJob(final JobParameters params) {
            String jobTag = params.getTag();
            Logger.debug("FcmRalnevanJobService", "Job tag is " + jobTag);
            // The tag strings must match those set in handleReceivedIntent and
            // scheduleRegistrationJob; an unknown tag starts no work.
            if (jobTag.equals("RegistrationJobTag")) {
                Bundle arg = params.getExtras();
                String registrationId = arg.getString("registrationId");

                RemoteNotificationController.fetchFcmToken(this, params);

            } else if (jobTag.equals("iconUrlJobTag")) {
                Bundle arg = params.getExtras();
                Intent notificationIntent = (Intent) arg.getParcelable("notification_intent");
                RemoteNotificationController.showNotification(this, notificationIntent, params);
            }
            // Answers the question: "Is there still work going on?"
            return true;
        }

        /**
         * Returning false means a job the system stops early is dropped rather than rescheduled.
         */
        @Override
        public boolean onStopJob(JobParameters params) {
            // Answers the question: "Should this job be retried?"
            return false;
        }
    }
}
