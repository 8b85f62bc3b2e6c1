/* Stand-in for Firebase JobDispatcher's GooglePlayDriver (com.firebase:firebase-jobdispatcher, not on Maven Central):
 * runs a Job at once by starting its JobService with the tag and extras as intent extras. */
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(context, job.getService());
        intent.putExtra(EXTRA_TAG, job.getTag());
        intent.putExtra(EXTRA_EXTRAS, job.getExtras());
        ComponentName started = context.startService(intent);
        return started != null ? 0 : 1;
    }
}
