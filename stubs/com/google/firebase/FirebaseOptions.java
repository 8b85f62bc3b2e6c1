/* Stand-in for Firebase's FirebaseOptions (com.google.firebase:firebase-common, not on Maven Central):
 * an immutable holder of the application id, made by its Builder. */
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;

    private FirebaseOptions(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {
        private String applicationId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(applicationId);
        }
    }
}
