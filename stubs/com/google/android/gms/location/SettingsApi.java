package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' location settings check (see GoogleApiClient): SUCCESS where
 * the GPS provider is on, RESOLUTION_REQUIRED where it is off, SETTINGS_CHANGE_UNAVAILABLE where
 * the device has none.
 */
public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager manager = FusedLocationProviderApi.manager(client);
        int code;
        if (!manager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            code = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
        else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            code = LocationSettingsStatusCodes.SUCCESS;
        else
            code = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
