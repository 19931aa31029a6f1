/*
 * Robolectric tests of the settings screen and of how its values reach the scene. Each test builds
 * SettingsActivity, either directly or from the intent that UnityPlayerActivity.showPrefs starts.
 * It finds preferences by key in the SettingsFragment that fills the content view. It changes them
 * through setChecked, by editing the shared preferences, or by tapping list rows and dialog
 * buttons. The checks read the stored preferences, the messages the scene received (through the
 * inherited scene and weather helpers), toasts, dialogs and started activities. Work posted to the
 * main looper runs only when a test idles it, which pressOk and two tests do.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.preference.SwitchPreference;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.google.gson.JsonObject;

import net.lantavik.android.preference.SliderPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Host {

    /**
     * Every key the settings screen must offer; the first test fails, naming the key, when
     * findPreference cannot resolve one of them.
     */
    private static final String[] KEYS = {"autoLocation", "cityName", "units", "dateFormat", "timeFormat", "season",
            "weatherUpdFreq", "color", "showTemp", "showWeatherMisc", "fontSize", "scroll", "speed", "grass_quality",
            "particles_quantity", "drops", "weatherPos", "tempPos", "frameRate", "quality", "postEffects"};

    /**
     * The settings activity shows its SettingsFragment as the fragment of the content view; the
     * cast throws if another fragment fills it, and null comes back if none does.
     */
    private static SettingsFragment fragment(Activity settings) {
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static SettingsFragment openSettings() {
        // setup() takes the activity through create, start and resume, so the fragment and its
        // preference screen exist before a test looks up keys.
        return fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get());
    }

    /** Taps the setting of this key in the list, as a user does. */
    private static void tap(SettingsFragment fragment, String key) {
        // Rows are matched by identity with the preference that findPreference returns. A key with
        // no row in the root adapter, or no preference at all, taps nothing, and the test fails
        // only at its later check.
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListAdapter items = screen.getRootAdapter();
        // With a null parent, onItemClick subtracts no list header count, so the adapter position
        // is used as it is and the preference is clicked as a user tap would click it.
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i) == fragment.findPreference(key))
                screen.onItemClick(null, null, i, 0);
    }

    private static void pressOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click reaches the dialog's listener through a message on the main looper;
        // without this idle, the test would still read the old stored value.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings that the scene got with the update of this key. */
    private JsonObject updated(String key) {
        // Returns the myPrefs object, the whole settings sent with the update, of the first
        // preferencesUpdated message whose key matches. With no match it returns null, so the
        // caller's get throws and the test fails there; for example, after cityName becomes Madrid
        // its cityName field reads Madrid.
        for (JsonObject message : scene("preferencesUpdated"))
            if (message.get("key").getAsString().equals(key))
                return message.getAsJsonObject("myPrefs");
        return null;
    }

    @Test
    public void showPrefsOpensEverySettingWithTheDefaultsTheAppReads() {
        // Building from the intent that showPrefs started gives SettingsActivity whatever extras
        // the app put into it.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        activity.showPrefs();
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        SettingsFragment fragment = fragment(settings.get());
        // The key is the assertion message, so a missing preference is named in the failure.
        for (String key : KEYS)
            assertNotNull(key, fragment.findPreference(key));
        assertTrue(fragment.findPreference("autoLocation") instanceof SwitchPreference);
        assertTrue(fragment.findPreference("color") instanceof ColorPreference);
        assertTrue(fragment.findPreference("particles_quantity") instanceof SliderPreference);

        // This second activity loads the preferences again after the settings screen has been set
        // up. Its preferencesLoaded message must equal the first one, so opening the screen may
        // not change the values the scene gets.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertEquals(scene("preferencesLoaded").get(0), scene("preferencesLoaded").get(1));

        // Leaving the screen must close it: after pause and stop, the activity is finishing.
        settings.pause().stop();
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void changedSettingsReachTheSceneAndMoveOrRefreshTheWeather() throws Exception {
        // With automatic location off, the city name decides the location; it is committed before
        // the activity is built, so the activity starts with it.
        prefs().edit().putBoolean("autoLocation", false).commit();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        // The activity is already running, so it must notice the committed change itself. The city
        // then reaches the scene both in the settings update and as the address of the new
        // location.
        prefs().edit().putString("cityName", "Madrid").commit();
        run();
        assertEquals("Madrid", updated("cityName").get("cityName").getAsString());
        assertEquals("Madrid", scene("locationUpdated").get(0).getAsJsonObject("myLoc").get("address").getAsString());
        // Slot 6 of the weather holds the current conditions, here 15 before the units change.
        assertEquals(15, weather(6).get("temp").getAsInt());

        prefs().edit().putString("units", "imperial").commit();
        run();
        assertEquals("imperial", updated("units").get("units").getAsString());
        // The same weather in Fahrenheit: 15 × 9 / 5 + 32 = 59.
        assertEquals(59, weather(6).get("temp").getAsInt());
    }

    @Test
    public void switchingAutoLocationAgainWithin3sIsUndone() {
        // The location permission is granted, so switching on is not held up by a permission
        // request and only the quick second switch is tested.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs().edit().putBoolean("autoLocation", false).putString("cityName", "Berlin").commit();
        SwitchPreference autoLocation = (SwitchPreference) openSettings().findPreference("autoLocation");

        // Both changes come at once, well inside 3 seconds, so the second is rolled back: the
        // switch and the stored value stay on, and the too-frequent-requests toast is shown.
        autoLocation.setChecked(true);
        autoLocation.setChecked(false);
        assertTrue(autoLocation.isChecked());
        assertTrue(prefs().getBoolean("autoLocation", false));
        assertEquals(app().getString(R.string.too_freq_requests), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoCityNameARefusedPermissionAsksForOne() {
        // No city name is stored, so when location is refused the app has none to fall back on and
        // must ask for one.
        prefs().edit().putBoolean("autoLocation", false).commit();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsFragment fragment = fragment(settings.get());
        ((SwitchPreference) fragment.findPreference("autoLocation")).setChecked(true);

        settings.pause(); // the permission dialog covers the screen
        // The answer arrives while the activity is paused, and the activity then resumes; unlike
        // the pause and stop of the first test, this must not finish it.
        fragment.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        settings.resume();
        assertFalse(settings.get().isFinishing());
        // A refused permission turns the switch back off.
        assertFalse(prefs().getBoolean("autoLocation", true));
        // The latest dialog asks for the city: its view is a single EditText, and OK stores the
        // text as cityName.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Madrid");
        pressOk(dialog);
        assertEquals("Madrid", prefs().getString("cityName", ""));
    }

    @Test
    public void withNoCityNameRefusingToTurnGpsOnAsksForOne() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is held but the GPS provider is off. The location settings check therefore
        // answers RESOLUTION_REQUIRED, and its resolution opens the system location settings for a
        // result.
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        prefs().edit().putBoolean("autoLocation", false).commit();
        SettingsFragment fragment = openSettings();
        ((SwitchPreference) fragment.findPreference("autoLocation")).setChecked(true);
        // The client's connection and the settings check both answer through posts to the main
        // looper, so nothing is started until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity settings = shadowOf(fragment.getActivity());
        ShadowActivity.IntentForResult asked = settings.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        // Cancelling the location settings screen counts as GPS refused: the switch goes off and,
        // with no city stored, the city name dialog appears.
        settings.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(prefs().getBoolean("autoLocation", true));
        assertEquals(app().getString(R.string.city_name_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Opens the colour dialog and touches its band this far from the left of 300. */
    private static AlertDialog touchColour(SettingsFragment fragment, float x) {
        tap(fragment, "color");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ColorPickerView picker = (ColorPickerView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        // Without a layout the picker has no size; 300 by 200 fixes the width the touch's x is
        // measured against, so an x of 100 is a third of the way along.
        picker.layout(0, 0, 300, 200);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at height 50 picks the colour; no move or up event is sent.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50, 0));
        return dialog;
    }

    @Test
    public void theColourDialogStoresTheTouchedColourOnlyOnOk() {
        SettingsFragment fragment = openSettings();
        // A touch at 100 of 300 must give Color.GREEN, and OK stores it.
        pressOk(touchColour(fragment, 100));
        assertEquals(Color.GREEN, prefs().getInt("color", Color.WHITE));

        // The row is tapped again to reopen the dialog; Cancel after touching at 200 must leave
        // the stored green unchanged.
        touchColour(fragment, 200).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.GREEN, prefs().getInt("color", Color.WHITE));
    }

    @Test
    public void aSliderStoresItsFloat() {
        SettingsFragment fragment = openSettings();
        tap(fragment, "grass_quality");
        // The slider sits in a dialog opened by tapping its row, and its SeekBar is found by the
        // slider library's id.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(net.lantavik.android.preference.R.id.slider_preference_seekbar)).setProgress(40);

        pressOk(dialog);
        // Progress 40 is stored as 0.4f, a hundredth of the progress, checked to within 1e-6.
        assertEquals(0.4f, prefs().getFloat("grass_quality", -1f), 1e-6f);
    }

    @Test
    public void storeLinksOpenTheirMarketPages() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // buyWallpaper and the "button" row must open the same market page, and "button_pro" must
        // open the other package's page.
        activity.buyWallpaper();
        assertEquals("market://details?id=com.example.nlw3d", shadowOf(activity).getNextStartedActivity().getDataString());

        SettingsFragment fragment = openSettings();
        tap(fragment, "button");
        assertEquals("market://details?id=com.example.nlw3d", shadowOf(fragment.getActivity()).getNextStartedActivity().getDataString());
        tap(fragment, "button_pro");
        assertEquals("market://details?id=com.example.nlw3dapppro", shadowOf(fragment.getActivity()).getNextStartedActivity().getDataString());
    }
}
