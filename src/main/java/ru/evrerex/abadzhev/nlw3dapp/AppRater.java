/*
 * Decides on each launch whether to ask for a rating, and keeps its counters in the private
 * "apprater" shared preferences. app_launched counts the launch and records the first launch time
 * once. It shows the dialog when at least 7 launches and 3 days have passed. The positive and
 * negative buttons set the flag that makes later calls return at once, while the neutral one
 * changes nothing, so the next launch asks again.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and the days since the first one, and once both pass their thresholds asks the
 * user to rate the app: now (its market page, and no more asking), later, or never.
 */
public class AppRater {

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once this flag is set, launches are no longer counted.
        if (prefs.getBoolean("dontshowagain", false))
            return;

        // The count includes this launch, so the first call stores 1.
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means there has been no launch yet; the first launch time is set then and
        // never changed afterwards.
        if (firstLaunch == 0)
            firstLaunch = System.currentTimeMillis();
        prefs.edit().putLong("launch_count", launchCount).putLong("date_firstlaunch", firstLaunch).apply();

        // Both thresholds must hold: a seventh launch on day two shows nothing, and every launch
        // after day three asks, until the flag is set.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MILLIS)
            showRateDialog(context, prefs);
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        String appName = context.getString(R.string.app_name);
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.rate_title, appName))
                .setMessage(context.getString(R.string.rate_message, appName))
                .setPositiveButton(R.string.rate_now, (dialog, which) -> {
                    prefs.edit().putBoolean("dontshowagain", true).apply();
                    // The flag is stored before the market page for this package opens.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never,
                        (dialog, which) -> prefs.edit().putBoolean("dontshowagain", true).apply())
                .show();
    }
}
