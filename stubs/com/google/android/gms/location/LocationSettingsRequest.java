package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location settings request: the check (see SettingsApi)
 * asks for the GPS provider whatever the requests are.
 */
public class LocationSettingsRequest {

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
