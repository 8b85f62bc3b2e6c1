/* Stand-in for Firebase JobDispatcher's JobParameters (com.firebase:firebase-jobdispatcher, not on Maven Central):
 * the tag and extras a running job was scheduled with (no extras: an empty Bundle, as the library's JobInvocation gives). */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {
    private final String tag;
    private final Bundle extras;

    JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras != null ? extras : new Bundle();
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
