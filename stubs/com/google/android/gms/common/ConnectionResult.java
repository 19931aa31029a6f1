package com.google.android.gms.common;

/** Stand-in for Google Play services' connection result (see GoogleApiClient): only SUCCESS. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
