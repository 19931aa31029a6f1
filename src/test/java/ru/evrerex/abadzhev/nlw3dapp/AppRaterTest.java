/*
 * Checks the rating prompt through real activity launches. Each test first seeds the counters
 * AppRater keeps, so that a launch is judged against a chosen launch count and first-launch age.
 * The seeded count is one below the total, because the launch itself adds one.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest extends Host {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Writes the counters with commit so they are on disk before the activity is built and set up.
     */
    private static UnityPlayerActivity launchedBefore(int launches, long daysAgo) {
        app().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().putLong("launch_count", launches)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * DAY).commit();
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the main looper so work queued by the click runs before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enoughLaunchesOverEnoughDaysAskForARating() {
        // A seventh launch on day two, then a sixth on day four, because the second call
        // overwrites the count. Each misses one threshold, so no dialog appears.
        launchedBefore(6, 2);
        launchedBefore(5, 4);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The seventh launch on day four meets both thresholds.
        UnityPlayerActivity activity = launchedBefore(6, 4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=ru.evrerex.abadzhev.nlw3dapp",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void laterAsksAgainAndNeverDoesNot() {
        launchedBefore(6, 4);
        // Later leaves the counters alone, so the next launch, now the eighth, asks again with a
        // new dialog.
        press(AlertDialog.BUTTON_NEUTRAL);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(later, again);

        press(AlertDialog.BUTTON_NEGATIVE);
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // After never, a launch shows nothing new, so the latest dialog is still the earlier one.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }
}
