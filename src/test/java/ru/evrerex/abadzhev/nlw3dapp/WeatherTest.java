/*
 * Robolectric tests of the weather requests. Each test has Berlin as its city and a 60-minute
 * update interval. It builds UnityPlayerActivity, calls run(), then reads the slots the scene got
 * through weather(n) and each request tag's next run through dueIn. Slots 0 to 5 hold three-hour
 * forecasts, 6 the current weather and 7 to 12 daily forecasts.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest extends Host {

    private static final String[] TAGS = {"WEATHER_REQUEST", "FORECAST_REQUEST", "HOURLY_FORECAST_REQUEST"};

    @Before
    public void chooseBerlin() {
        // Automatic location is off so that the stored city is used.
        prefs().edit().putBoolean("autoLocation", false).putString("cityName", "Berlin").putString("weatherUpdFreq", "60").commit();
    }

    @Test
    public void weatherAndBothForecastsReachTheSceneInTheChosenUnits() throws Exception {
        prefs().edit().putString("units", "imperial").commit();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        run();

        assertEquals(39, weather(6).get("temp").getAsInt());
        assertEquals(8.95, weather(6).get("speed").getAsDouble(), 0.01);
        assertEquals("broken clouds", weather(6).get("description").getAsString());
        for (int hour = 7; hour <= 12; hour++) {
            assertEquals(35, weather(hour).get("tempMin").getAsInt());
            assertEquals(weather(7).get("time").getAsLong() + (hour - 7) * 86400L, weather(hour).get("time").getAsLong());
        }
        assertEquals(System.currentTimeMillis() / 1000 + 86400, weather(7).get("time").getAsLong(), 5);
        // Epoch seconds of the next three-hour boundary: with now at 20000 s, 20000 / 10800 = 1,
        // plus 1 is 2, times 10800 gives 21600.
        long nextSlot = (System.currentTimeMillis() / 1000 / 10800 + 1) * 10800;
        for (int hour = 0; hour <= 5; hour++) {
            assertEquals(39, weather(hour).get("temp").getAsInt());
            // Slot 5 is the nearest slot and slot 0 the farthest, 15 hours later.
            assertEquals(nextSlot + (5 - hour) * 10800L, weather(hour).get("time").getAsLong());
        }
        // Each tag is due again in (60 − 5) × 60 = 3300, five minutes short of the chosen hour.
        for (String tag : TAGS)
            assertEquals((60 - 5) * 60, dueIn(tag));
    }

    @Test
    public void aReplyThatDoesNotParseIsTriedAgainIn2To3Minutes() throws Exception {
        // The changed server path makes every reply unparsable; the 120 checked below is the
        // 2-minute end of the retry.
        System.setProperty("weather.server", System.getProperty("weather.server") + "/nowhere");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        run();

        assertNull(weather(6));
        for (String tag : TAGS)
            assertEquals(120, dueIn(tag));
    }
}
