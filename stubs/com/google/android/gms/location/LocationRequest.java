package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location request (see FusedLocationProviderApi): updates come
 * from the GPS provider at most every fastest interval and smallest displacement, so the interval
 * and priority change nothing.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long fastestInterval;
    float smallestDisplacement;

    /**
     * Setters return void here; the real ones return the request.
     */
    public void setInterval(long millis) {
    }

    public void setFastestInterval(long millis) {
        fastestInterval = millis;
    }

    public void setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
    }

    public void setPriority(int priority) {
    }
}
