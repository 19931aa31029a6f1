/*
 * Checks what a fresh UnityPlayerActivity hands the scene on launch, and that back finishes it.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Host {

    @Test
    public void theSceneGetsTheStoredSettingsAndTheDefaults() {
        // Three stored values with auto location off; every other setting is left unset so its
        // default is checked.
        prefs().edit().putBoolean("autoLocation", false).putString("units", "imperial").putFloat("grass_quality", 0.5f).commit();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        // Reads the first preferencesLoaded message. The stored key grass_quality arrives as
        // grassQuality, and the float 0.5 arrives unchanged.
        JsonObject loaded = scene("preferencesLoaded").get(0).getAsJsonObject("myPrefs");
        assertFalse(loaded.get("autoLocation").getAsBoolean());
        assertEquals("imperial", loaded.get("units").getAsString());
        assertEquals(0.5, loaded.get("grassQuality").getAsDouble(), 0);
        // Defaults expected when nothing is stored: 120 for weatherUpdFreq, font size 1.0, colour
        // ffffffff, time format H:mm and drops on.
        assertEquals(120, loaded.get("weatherUpdFreq").getAsInt());
        assertEquals(1.0, loaded.get("fontSize").getAsDouble(), 0);
        assertEquals("ffffffff", loaded.get("unityColor").getAsString());
        assertEquals("H:mm", loaded.get("timeFormat").getAsString());
        assertTrue(loaded.get("drops").getAsBoolean());
    }

    @Test
    public void backClosesIt() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Called directly, with no key event.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
