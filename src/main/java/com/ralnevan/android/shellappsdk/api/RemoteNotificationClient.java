package com.ralnevan.android.shellappsdk.api;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/** RemoteNotificationClient add client's customized codes
 */
public class RemoteNotificationClient {
	
    /** Process a remote notification with client's customized code
     * @return true if event was handled
     */
	public boolean handleMessage(Context context, Intent intent) {
		// The default reports the message as not handled. Subclasses override this to handle it.
		return false;
	}
	
    /** Tweak a remote notification with client's customized code
     */
	public void tweakNotification(Notification notification, Context context, Intent intent) {
	}

}
