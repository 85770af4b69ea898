/* Stand-in for the fused provider's LocationAvailability (see LocationServices.java). */
package com.google.android.gms.location;

public final class LocationAvailability {
    private LocationAvailability() {
    }
}
