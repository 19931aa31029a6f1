package ru.evrerex.abadzhev.nlw3dapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): launches UnityPlayerActivity as a user who chose the city given as
 * -Dcity, or, given -Dlocation=lat,lon instead, as one who left auto location on and granted it
 * at that device location; given -Dunits, the user changes the units setting after the first
 * round. The scene stand-in prints each message it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends Host {

    @Test
    public void start() throws Exception {
        String device = System.getProperty("location");
        if (device == null) {
            prefs().edit().putBoolean("autoLocation", false).putString("cityName", System.getProperty("city", "")).commit();
        } else {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(device.split(",")[0]));
            location.setLongitude(Double.parseDouble(device.split(",")[1]));
            shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        run();
        if (System.getProperty("units") != null) {
            prefs().edit().putString("units", System.getProperty("units")).commit();
            run();
        }
    }
}
