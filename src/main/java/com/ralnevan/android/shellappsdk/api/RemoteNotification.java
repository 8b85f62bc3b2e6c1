package com.ralnevan.android.shellappsdk.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.network.JsonResponseHandler;
import com.ralnevan.android.shellappsdk.network.OAuthHttpClient;
import com.ralnevan.android.shellappsdk.remotenotification.GcmIntentService;
import com.ralnevan.android.shellappsdk.remotenotification.RemoteNotificationController;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import jp.obtarel.android.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RemoteNotification provides methods for managing remote notification in your app
 */
public class RemoteNotification {
	
    /** RalnevanContext **/
	private RalnevanContext mContext;
	
	/** RalnevanSession **/
	private RalnevanSession mSession;
	
	/** Create a new RemoteNotification object
	 * @hide
	 * @param context Ralnevan context object
	 * @param session Ralnevan session object
	 */
	public RemoteNotification(RalnevanContext context, RalnevanSession session) {
		mContext = context;
		mSession = session;
	}
	
	/** Set the listener called when a remote notification arrives
	 */
	public static void setRemoteNotificationListener(RemoteNotificationListener listener) {
		// The listener is registered with both the controller and the service.
		RemoteNotificationController.setListener(listener);
		GcmIntentService.setNotificationListener(listener);
	}
	
    /** Customize client behavior
     */
	public static void setRemoteNotificationClient(RemoteNotificationClient client) {
		// The client is registered with both the controller and the service.
		RemoteNotificationController.setClient(client);
		GcmIntentService.setNotificationClient(client);
	}
	
    /** Get payload from a remote notification intent
     */
	public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent) {
		// getExtras() returns null when the intent has no extras, and the payload is then built
		// from null.
		Bundle bundle = intent.getExtras();
		return new RemoteNotificationPayload(bundle);
	}
	
    /** Display a status bar notification with the supplied intent
     */
	public static void displayStatusBarNotification(Context context, Intent intent) {
		RemoteNotificationController.showNotification(context, intent, null);
	}

    /**
     * Callback interface for {@link #setRemoteNotificationsEnabled} method
     */
    public interface OnSetRemoteNotificationsEnabledComplete {
        /**
         * Callback on calling successfully {@link #setRemoteNotificationsEnabled}
         */
        void onSuccess();

        /**
         * Callback on error
         */
        void onError(RalnevanError error);
    }
	
	/** Enable or disable remote notification
	 * 
	 * @param enabled Enable remote notification
	 * @param callback Callback of set remote notification 
	 */
	public void setRemoteNotificationsEnabled(boolean enabled, final OnSetRemoteNotificationsEnabledComplete callback) {
		// The ids sent are the literal "@app" and "@me". No explicit app or user id is included;
		// the request carries only the session's access token.
		JSONObject params = new JSONObject();
		try {
			JSONObject state = new JSONObject();
			state.put("state", enabled);
			params.put("appId", "@app");
			params.put("userId", "@me");
			params.put("config", state);
		} catch (JSONException e) {
			// The callback is called without a null check on every path, so it must not be null.
			callback.onError(new RalnevanError(ErrorMap.BAD_REQUEST, e));
			return;
		}
		String url = mSession.getServerConfig().getJsonRpcUrl();
		OAuthHttpClient httpClient = new OAuthHttpClient(2, mSession.getAccessToken());
		httpClient.setCookieStore(mContext.getCookieStore());
		httpClient.setUrl(url);
		HttpRequest request = RalnevanUtils.createHttpRequest(mSession, httpClient);
		Logger.verbose("RemoteNotification", "requesting: " + url);
		// Any object response counts as success, and its content is not checked.
		httpClient.callJsonRpc(request, "remotenotification.updateConfig", params, new JsonResponseHandler() {
			@Override
			public void onObjectResponse(JSONObject response) {
				Logger.debug("RemoteNotification", "setRemoteNotificationsEnabled response from server: " + response);
				callback.onSuccess();
			}

			@Override
			public void onError(RalnevanError error, JSONObject response) {
				Logger.error("RemoteNotification", "setRemoteNotificationsEnabled - request failure: " + error);
				callback.onError(error);
			}
        });
	}
	
    /**
     * Callback interface for {@link #getRemoteNotificationsEnabled} method
     */
    public interface OnGetRemoteNotificationsEnabledComplete {
        /**
         * Callback on calling successfully {@link #getRemoteNotificationsEnabled}
         * @param enabled Whether remote notification is enabled
         */
        void onSuccess(boolean enabled);

        /**
         * Callback on error
         */
        void onError(RalnevanError error);
    }

	/** Get remote notification status
	 * 
	 * @param callback Callback of get remote notification status
	 */
	public void getRemoteNotificationsEnabled(final OnGetRemoteNotificationsEnabledComplete callback) {
		JSONObject params = new JSONObject();
		try {
			JSONArray fields = new JSONArray();
			// Only the "state" field is requested.
			fields.put("state");
			params.put("appId", "@app");
			params.put("userId", "@me");
			params.put("fields", fields);
		} catch (JSONException e) {
			callback.onError(new RalnevanError(ErrorMap.BAD_REQUEST, e));
			return;
		}
		String url = mSession.getServerConfig().getJsonRpcUrl();
		OAuthHttpClient httpClient = new OAuthHttpClient(2, mSession.getAccessToken());
		httpClient.setCookieStore(mContext.getCookieStore());
		httpClient.setUrl(url);
		HttpRequest request = RalnevanUtils.createHttpRequest(mSession, httpClient);
		Logger.verbose("RemoteNotification", "requesting: " + url);
		httpClient.callJsonRpc(request, "remotenotification.getConfig", params, new JsonResponseHandler() {
			@Override
			public void onObjectResponse(JSONObject response) {
				Logger.debug("RemoteNotification", "getRemoteNotificationsEnabled response from server: " + response);
				try {
					// If "state" is missing or not boolean, the error is reported as
					// SERVER_UNEXPECTED_RESPONSE. org.json also accepts the strings "true" and
					// "false" here.
					callback.onSuccess(response.getBoolean("state"));
				} catch (JSONException e) {
					callback.onError(new RalnevanError(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e));
				}
			}

			@Override
			public void onError(RalnevanError error, JSONObject response) {
				Logger.error("RemoteNotification", "getRemoteNotificationsEnabled - request failure: " + error);
				callback.onError(error);
			}
        });
	}

}
