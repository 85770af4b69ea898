/*
 * Plain stand-in for Google Play services' fused location provider, which this machine lacks (the
 * served play-services-location only forwards to it). It hands on the device's
 * android.location.LocationManager updates. Only the members that
 * LayersGeolocationForegroundService uses.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
