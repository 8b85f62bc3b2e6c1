/* Stand-in for Firebase JobDispatcher's Driver (com.firebase:firebase-jobdispatcher, not on Maven Central):
 * something that can run a Job; schedule returns 0 on success. */
package com.firebase.jobdispatcher;

public interface Driver {
    int schedule(Job job);
}
