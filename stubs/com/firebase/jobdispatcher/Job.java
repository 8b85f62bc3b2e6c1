/* Stand-in for Firebase JobDispatcher's Job (com.firebase:firebase-jobdispatcher, not on Maven Central):
 * the service class to run, a tag and an extras Bundle, made by its Builder. */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {
    private final Class<? extends JobService> service;
    private final String tag;
    private final Bundle extras;

    private Job(Builder builder) {
        this.service = builder.service;
        this.tag = builder.tag;
        this.extras = builder.extras;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
