/* Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (com.firebase:firebase-jobdispatcher, not on Maven Central):
 * builds Jobs and hands them to its Driver. */
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * The library first checks that its driver is available; this stub never does.
     */
    public int schedule(Job job) {
        return driver.schedule(job);
    }
}
