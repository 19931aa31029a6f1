/*
 * Runs one full app start for inspection, without assertions. The system properties pick either a
 * stored city name with auto location off, or a granted fine-location permission with a last known
 * GPS fix. After UnityPlayerActivity launches and run finishes the services it started, an
 * optional units value is set on the settings screen. Closing that screen is followed by another
 * run. Host keeps and echoes each printed line.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (see README): launches UnityPlayerActivity as a user who chose the city given as
 * -Dcity, or, given -Dlocation=lat,lon instead, as one who left auto location on and granted it
 * at that device location; given -Dunits, the user then picks those units on the settings
 * screen, which the scene opens. The scene stand-in prints each message it receives.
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
            // The property is split at its comma into latitude, then longitude, as in 52.40,13.06.
            shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                    at(Double.parseDouble(device.split(",")[0]), Double.parseDouble(device.split(",")[1])));
        }
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        run();
        if (System.getProperty("units") != null) {
            activity.showPrefs(); // the scene's settings button
            ActivityController<SettingsActivity> settings =
                    Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
            SettingsFragment fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
            ((ListPreference) fragment.findPreference("units")).setValue(System.getProperty("units"));
            // Leaves the screen fully, as the user would, before the second run picks up the
            // services that follow.
            settings.pause().stop().destroy();
            run();
        }
    }
}
