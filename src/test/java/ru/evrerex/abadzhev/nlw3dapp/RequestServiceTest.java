/*
 * Checks the scheduled request tasks. Firing an alarm set by the activity must run the matching
 * request again, and the location task must work with no network at launch. An unknown tag must
 * fail, and initialising the tasks twice must leave one alarm per tag.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestServiceTest extends Host {

    /**
     * Fires the alarm whose saved intent action is the tag, as if its time had come.
     */
    private static void fire(String tag) {
        shadowOf(app().getSystemService(AlarmManager.class)).fireAlarm(alarm(tag));
    }

    @Test
    public void aDueWeatherTaskBringsFreshWeather() throws Exception {
        prefs().edit().putBoolean("autoLocation", false).putString("cityName", "Berlin").commit();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        run();
        // Counted after the launch's own requests, so only the fired task's message is measured.
        int before = scene("weatherUpdated").size();

        fire("WEATHER_REQUEST");
        run();
        assertEquals(before + 1, scene("weatherUpdated").size());
        // The latest hour-6 weather must carry temp 4 from the server's data.
        assertEquals(4, weather(6).get("temp").getAsInt());
    }

    @Test
    public void theLocationTaskKeepsItsCityFlag() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(52.40, 13.06));
        // No active network while the place is looked up at launch.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        run();
        // A value of 0 means the location task is due at once.
        assertEquals(0, dueIn("LOCATION_REQUEST"));

        fire("LOCATION_REQUEST");
        run();
        // Firing it must still do the reverse lookup, which the Potsdam address shows.
        assertEquals("Potsdam", scene("locationUpdated").get(0).getAsJsonObject("myLoc").get("address").getAsString());
    }

    @Test
    public void anUnknownTagFails() {
        RequestService service = Robolectric.buildService(RequestService.class).create().get();
        // onRunTask is called directly with an empty bundle; no alarm or activity is involved.
        assertEquals(GcmNetworkManager.RESULT_FAILURE, service.onRunTask(new TaskParams("OTHER_REQUEST", new Bundle())));
    }

    @Test
    public void initializingSchedulesWeatherAndBothForecastsOncePerTag() {
        // The frequency is stored as a string of minutes.
        prefs().edit().putString("weatherUpdFreq", "30").commit();
        RequestService service = Robolectric.buildService(RequestService.class).create().get();
        service.onInitializeTasks();
        // The second call must replace the alarms, not add to them.
        service.onInitializeTasks();

        assertEquals(3, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        for (String tag : new String[]{"WEATHER_REQUEST", "FORECAST_REQUEST", "HOURLY_FORECAST_REQUEST"})
            assertEquals((30 - 5) * 60, dueIn(tag));
    }
}
