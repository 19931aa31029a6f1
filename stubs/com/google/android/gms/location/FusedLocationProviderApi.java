package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider (see GoogleApiClient): the GPS
 * provider of Android's own LocationManager, which throws SecurityException without the location
 * permission, as the real one does. Updates come at most every fastest interval and smallest
 * displacement, on the main looper.
 */
public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    public Location getLastLocation(GoogleApiClient client) {
        return permittedManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns nothing, where the real call returns a PendingResult of Status; removal below does
     * the same.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager manager = permittedManager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener updates = listener::onLocationChanged;
        listeners.put(listener, updates);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval,
                request.smallestDisplacement, updates, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener updates = listeners.remove(listener);
        if (updates != null)
            manager(client).removeUpdates(updates);
    }

    private static LocationManager permittedManager(GoogleApiClient client) {
        Context context = client.getContext();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION permission to request location.");
        return manager(client);
    }

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
