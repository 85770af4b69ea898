/* Stand-in for the fused provider's priorities (see LocationServices.java). */
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
