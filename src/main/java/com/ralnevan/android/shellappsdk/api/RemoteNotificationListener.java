package com.ralnevan.android.shellappsdk.api;

import android.content.Context;
import android.content.Intent;

/** RemoteNotification interface
 */
public interface RemoteNotificationListener {

    /** Called when a remote notification is received
     */
    public void handleReceive(Context context, Intent intent);
	
}
