/*
 * Runs scheduled network tasks by tag and schedules them. onRunTask maps each of four tags to a
 * request service, copying the task's URL extra (and, for location, the city flag) into the
 * starting intent; any other tag reports failure. The scheduling methods read a URL and an update
 * frequency from the "PREFS" file and build one-off tasks whose tags match those cases, and
 * onInitializeTasks schedules the weather and both forecast tasks again.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

public class RequestService extends GcmTaskService{

    GcmNetworkManager gcmNetworkManager;
    SharedPreferences sPrefs;
    @Override
    public int onRunTask(TaskParams taskParams) {
        Intent intent;
        // Starts as success and becomes failure only for an unknown tag; success is returned once
        // the service is started, not when its request completes.
        int result = GcmNetworkManager.RESULT_SUCCESS;

        // These tags must match the ones set by the scheduling methods below, or the task falls
        // into the failure case.
        switch(taskParams.getTag()){
            case "WEATHER_REQUEST":
                intent = new Intent(this, WeatherRequestService.class);
                intent.putExtra("url", taskParams.getExtras().getString("url"));
                startService(intent);
                break;

            case "FORECAST_REQUEST":
                intent = new Intent(this, ForecastRequestService.class);
                intent.putExtra("url", taskParams.getExtras().getString("url"));
                startService(intent);
                break;

            case "HOURLY_FORECAST_REQUEST":
                intent = new Intent(this, HourlyForecastRequestService.class);
                intent.putExtra("url", taskParams.getExtras().getString("url"));
                startService(intent);
                break;

            case "LOCATION_REQUEST":
                intent = new Intent(this, LocationRequestService.class);
                intent.putExtra("url", taskParams.getExtras().getString("url"));
                // Only the location task carries the city flag; the other services receive just
                // the URL.
                intent.putExtra("city", taskParams.getExtras().getBoolean("city"));
                startService(intent);
                break;

            default:
                result = GcmNetworkManager.RESULT_FAILURE;
        }

        return result;
    }

    @Override
    public void onInitializeTasks() {
        // Reschedules the weather and both forecast tasks; the location task is not rescheduled
        // here.
        super.onInitializeTasks();

        setWeatherAlarm();
        setForecastAlarm();
        setHourlyForecastAlarm();
    }

    void setWeatherAlarm() {
        // The manager and preferences are fetched again in every scheduling method, so each one
        // can be called on its own.
        gcmNetworkManager = GcmNetworkManager.getInstance(this);
        sPrefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        // A missing URL key yields an empty string, and the task is still scheduled with it.
        final String url = sPrefs.getString(UnityPlayerActivity.WEATHER_URL,"");

        // The frequency is stored as a string of minutes with a default of 120; a non-numeric
        // value makes parseInt throw NumberFormatException.
        int updFreq = Integer.parseInt(sPrefs.getString("weatherUpdFreq", "120"));
        // run within +/- 5 minutes of the update frequency
        final int startTime = (updFreq - 5) * 60;
        // The window is in seconds, five minutes either side: 120 minutes gives (120-5)*60 = 6900
        // s to (120+5)*60 = 7500 s.
        final int endTime = (updFreq + 5) * 60;
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);

        // setUpdateCurrent(true) replaces a pending task with the same tag instead of adding
        // another, and the task runs only while a network is connected.
        Task task = new OneoffTask.Builder()
                .setService(RequestService.class)
                .setExecutionWindow(startTime, endTime)
                .setTag("WEATHER_REQUEST")
                .setUpdateCurrent(true)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .setExtras(bundle)
                .build();
        gcmNetworkManager.schedule(task);
    }

    void setForecastAlarm() {
        gcmNetworkManager = GcmNetworkManager.getInstance(this);
        sPrefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        // Reads the weatherUpdFreq key, so this task follows the weather update frequency.
        int forUpdFreq = Integer.parseInt(sPrefs.getString("weatherUpdFreq", "120"));
        String url = sPrefs.getString(UnityPlayerActivity.FORECAST_URL,"");

        final int startTime = (forUpdFreq - 5) * 60;
        final int endTime = (forUpdFreq + 5) * 60;
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);

        Task task = new OneoffTask.Builder()
                .setService(RequestService.class)
                .setExecutionWindow(startTime, endTime)
                .setTag("FORECAST_REQUEST")
                .setUpdateCurrent(true)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .setExtras(bundle)
                .build();
        gcmNetworkManager.schedule(task);
    }

    void setHourlyForecastAlarm() {
        gcmNetworkManager = GcmNetworkManager.getInstance(this);
        sPrefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        // Also reads weatherUpdFreq, giving the same window as the weather task.
        int forUpdFreq = Integer.parseInt(sPrefs.getString("weatherUpdFreq", "120"));
        String url = sPrefs.getString(UnityPlayerActivity.HOURLY_FORECAST_URL,"");

        final int startTime = (forUpdFreq - 5) * 60;
        final int endTime = (forUpdFreq + 5) * 60;
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);

        Task task = new OneoffTask.Builder()
                .setService(RequestService.class)
                .setExecutionWindow(startTime, endTime)
                .setTag("HOURLY_FORECAST_REQUEST")
                .setUpdateCurrent(true)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .setExtras(bundle)
                .build();
        gcmNetworkManager.schedule(task);
    }

    void setLocationAlarm() {
        gcmNetworkManager = GcmNetworkManager.getInstance(this);
        sPrefs = getSharedPreferences("PREFS", MODE_PRIVATE);

        String url = sPrefs.getString(UnityPlayerActivity.LOCATION_URL, "");
        // The city flag defaults to false when unset and reaches LocationRequestService through
        // the task extras.
        boolean isCity = sPrefs.getBoolean(UnityPlayerActivity.IS_CITY,false);
        final Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("city", isCity);

        // A window of 0 to 1 seconds asks for the task to run as soon as a connected network is
        // available.
        Task task = new OneoffTask.Builder()
                .setService(RequestService.class)
                .setExecutionWindow(0L,1L)
                .setTag("LOCATION_REQUEST")
                .setUpdateCurrent(true)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .setExtras(bundle)
                .build();
        gcmNetworkManager.schedule(task);
    }
}
