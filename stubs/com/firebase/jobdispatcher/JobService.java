/* Stand-in for Firebase JobDispatcher's JobService (com.firebase:firebase-jobdispatcher, not on Maven Central):
 * a Service that turns each start intent into JobParameters for onStartJob and stops when the job is done. */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        JobParameters params = new JobParameters(intent.getStringExtra(GooglePlayDriver.EXTRA_TAG),
                intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS));
        if (!onStartJob(params)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
