/* Stand-in for Google Play services' GooglePlayServicesRepairableException (com.google.android.gms:play-services-basement, not on Maven Central):
 * checked exception for "Google Play services is present but needs fixing by the user". */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
