/* Stand-in for Google Play services' GooglePlayServicesNotAvailableException (com.google.android.gms:play-services-basement, not on Maven Central):
 * checked exception for "Google Play services is not installed". */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
