/*
 * Drives UnityPlayerActivity through the ways it finds a place: a stored city name, the device
 * location and its later moves, a refused permission that falls back to a typed name, a disabled
 * GPS provider, and a permission lost after launch. Each test sets preferences, permissions and
 * Robolectric location state before building the activity. It then calls run so the request
 * services finish and their broadcasts arrive. It reads the outcome from scene messages, toasts,
 * dialogs, notifications and started activities.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.permissioneverywhere.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends Host {

    private static final String[] FINE_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    private JsonObject lastPlace() {
        // Parses the captured lines twice and throws IndexOutOfBoundsException when no
        // locationUpdated was received.
        return scene("locationUpdated").get(scene("locationUpdated").size() - 1).getAsJsonObject("myLoc");
    }

    @Test
    public void aStoredCityNameBringsItsPlaceAndWeather() throws Exception {
        // The name is stored in lower case, while the expected address is Berlin, so the place
        // must come from the server's answer and not from the stored text.
        prefs().edit().putBoolean("autoLocation", false).putString("cityName", "berlin").commit();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        run();

        assertEquals("Berlin", lastPlace().get("address").getAsString());
        assertEquals(52.517, lastPlace().get("lat").getAsDouble(), 1e-9);
        // The toast shows the full address, while the scene gets the short one.
        assertEquals("Berlin, Germany", ShadowToast.getTextOfLatestToast());
        // The latitude is also kept as a string preference, in this form.
        assertEquals("52.517", prefs().getString("lat", ""));
        // One launch must bring weather for each of hours 6, 12 and 0.
        assertNotNull(weather(6));
        assertNotNull(weather(12));
        assertNotNull(weather(0));
    }

    @Test
    public void noCityNameOrAnUnknownOneBringsNoPlace() throws Exception {
        prefs().edit().putBoolean("autoLocation", false).commit();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // With auto location off and no stored name, the launch alone toasts city_not_found,
        // before any service runs.
        assertEquals(app().getString(R.string.city_not_found), ShadowToast.getTextOfLatestToast());

        // The name is changed after launch; an unknown one must bring neither a place nor weather.
        prefs().edit().putString("cityName", "Atlantis").commit();
        run();
        assertTrue(scene("locationUpdated").isEmpty());
        assertTrue(scene("weatherUpdated").isEmpty());
    }

    @Test
    public void theDeviceLocationIsLookedUpAndAMoveOfMoreThan3KmAgain() throws Exception {
        shadowOf(app()).grantPermissions(FINE_LOCATION);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(52.40, 13.06));
        // a settings screen left before the location client connected is not told of a later connect
        Robolectric.buildActivity(SettingsActivity.class).create().start().stop().destroy();
        // The controller is kept so that this activity can be paused and resumed at the end.
        ActivityController<UnityPlayerActivity> launched = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        run();
        // The last known fix at 52.40,13.06 must come back as Potsdam.
        assertEquals("Potsdam", lastPlace().get("address").getAsString());

        Thread.sleep(5000); // the app looks a place up at most every 3 s of its clock
        // A move of about 1.3 km, under the 3 km in the test's name, so no second place is sent.
        shadowOf(locationManager()).simulateLocation(at(52.41, 13.07));
        run();
        // Still only the message from launch.
        assertEquals(1, scene("locationUpdated").size());

        // Moves Robolectric's system clock 16 minutes ahead, so the next fix built by at() carries
        // a later elapsed-realtime stamp.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        // About 26 km from the first fix, so Berlin must be looked up.
        shadowOf(locationManager()).simulateLocation(at(52.52, 13.39));
        run();
        assertEquals("Berlin", lastPlace().get("address").getAsString());

        // the location client that leaving the app disconnects connects again on return
        Thread.sleep(4000);
        // The same activity instance goes through the leave and return cycle, not a new launch,
        // and it must bring a third place.
        launched.pause().stop().restart().resume();
        run();
        assertEquals(3, scene("locationUpdated").size());
    }

    @Test
    public void aRefusedPermissionAsksForACityName() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // No permission is granted, so the launch must ask for fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered straight to the activity's handler with request code 100, and it
        // must open a dialog with a text field.
        activity.onRequestPermissionsResult(100, FINE_LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Madrid");
        // The typed name must then be looked up like a stored one, once run finishes the services.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertEquals("Madrid", lastPlace().get("address").getAsString());
    }

    @Test
    public void gpsOffAsksForTheLocationSettings() {
        shadowOf(app()).grantPermissions(FINE_LOCATION);
        // Permission is granted but the provider is off, so the launch cannot get a fix and must
        // turn to the location settings screen.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        assertEquals(111, asked.requestCode);
        assertEquals(app().getString(R.string.location_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPermissionLostAtRunTimeIsAskedForThroughANotification() {
        // With auto location off at launch, no permission is asked then. Switching it on
        // afterwards, with the permission still missing, must post a notification instead of
        // showing a dialog.
        prefs().edit().putBoolean("autoLocation", false).commit();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        prefs().edit().putBoolean("autoLocation", true).commit();
        // Idling runs whatever the preference change posted to the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) throws IndexOutOfBoundsException if nothing was posted.
        Notification asked = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.loc_request_text), shadowOf(asked).getContentText());

        // refused there, it is not asked for again
        manager.cancelAll(); // as the tap does
        // The notification's saved intent starts the permission activity. The denial with code
        // 10000 goes straight to its handler, and no new notification may follow.
        Robolectric.buildActivity(PermissionActivity.class, shadowOf(asked.contentIntent).getSavedIntent()).setup().get()
                .onRequestPermissionsResult(10000, FINE_LOCATION, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
