/*
 * Stand-in for the fused location provider client (see LocationServices.java): each callback
 * listens to the device's GPS provider at the request's interval until its duration ends or it is
 * removed.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, Executor executor, LocationCallback callback) {
        removeLocationUpdates(callback);
        final long end = SystemClock.elapsedRealtime() + request.durationMillis;
        LocationListener listener = location -> {
            // Expiry is checked only when a GPS fix arrives, so the listener stays registered past
            // the duration until the next update, whereas the fused client ends the request on
            // time.
            if (SystemClock.elapsedRealtime() > end) {
                removeLocationUpdates(callback);
                return;
            }
            callback.onLocationResult(new LocationResult(location));
        };
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, executor, listener);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
