/*
 * Hosts a Unity player full screen and feeds it location, weather and settings through the
 * AndroidBridge callback interface. Startup loads preferences, restores the saved place and
 * registers four broadcast receivers. It then either starts GPS-based location or looks up a typed
 * city name. Each lookup builds a request URL, stores it in shared preferences, and then either
 * starts a request service at once or schedules a one-off network task. The matching receiver
 * parses the JSON reply, fills the shared weather array or the place, reports it to the bridge and
 * schedules the next refresh. Settings edits flow back through onSharedPreferenceChanged, which
 * updates the in-memory Preferences copy and re-schedules requests where a setting affects them.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.permissioneverywhere.PermissionEverywhere;
import com.permissioneverywhere.PermissionResponse;
import com.permissioneverywhere.PermissionResultCallback;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerActivity extends Activity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        GPSHelper.GPSCallbacks {

    /**
     * Unity view set as the whole content; the lifecycle and input callbacks below forward to it.
     */
    protected UnityPlayer mUnityPlayer;
    /**
     * Set in onCreate to the most recently created activity, giving static access to it.
     */
    public static UnityPlayerActivity instance;
    /**
     * Thirteen slots shared by the receivers: 0 to 5 hold hourly forecast entries, 6 the current
     * weather, and 7 to 12 the next six daily forecasts. The slot index is what the bridge
     * receives with each entry.
     */
    public Weather[] weather;
    /**
     * Current place (coordinates plus short and full address) used to build every weather URL;
     * persisted by saveData and reloaded by restoreData.
     */
    public MyLocation myLoc;
    private AndroidBridge bridge;
    /**
     * Task tags; scheduling with the same tag and setUpdateCurrent(true) replaces the pending task
     * of that kind instead of adding another.
     */
    static final String WEATHER_REQUEST_TAG = "WEATHER_REQUEST";
    static final String FORECAST_REQUEST_TAG = "FORECAST_REQUEST";
    static final String HOURLY_FORECAST_REQUEST_TAG = "HOURLY_FORECAST_REQUEST";
    static final String LOCATION_REQUEST_TAG = "LOCATION_REQUEST";
    /**
     * Broadcast actions whose intents carry the response body in a "data" extra; each action has
     * its own receiver registered in start.
     */
    static String WEATHER_BROADCAST = "WEATHER_BROADCAST";
    static String FORECAST_BROADCAST = "FORECAST_BROADCAST";
    static String HOURLY_FORECAST_BROADCAST = "HOURLY_FORECAST_BROADCAST";
    static String LOCATION_BROADCAST = "LOCATION_BROADCAST";
    /**
     * Preference keys under which the last built URL of each kind is stored. Writing them also
     * fires onSharedPreferenceChanged, where they match no case but still reach
     * bridge.preferencesUpdated.
     */
    static String WEATHER_URL = "WEATHER_URL";
    static String FORECAST_URL = "FORECAST_URL";
    static String HOURLY_FORECAST_URL = "HOURLY_FORECAST_URL";
    static String LOCATION_URL = "LOCATION_URL";
    /**
     * Preference key recording whether the stored location URL is a reverse lookup by coordinates
     * (true) or a search by city name (false).
     */
    static String IS_CITY = "IS_CITY";
    private ForecastReceiver forecastReceiver;
    private LocationReceiver locationReceiver;
    private WeatherReceiver weatherReceiver;
    private HourlyForecastReceiver hourlyForecastReceiver;
    /**
     * In-memory copy of the settings, filled by loadPrefs and kept current by
     * onSharedPreferenceChanged.
     */
    public Preferences myPrefs;
    public static final String PREFS = "PREFS";
    private SharedPreferences sPrefs;
    private GcmNetworkManager gcmNetworkManager;
    /**
     * Latest accepted fix from the fused provider. It is null until getLastLocation or the
     * listener supplies one, and updateLocation treats null as no location.
     */
    Location myLocation;
    /**
     * Time in seconds of the last location lookup accepted by setLocationAlarm; it starts at 0, so
     * the first lookup always passes the throttle.
     */
    private long lastLocUpdate;
    private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;

    /**
     * Creates the Unity player, then runs start with the Unity-side bridge. requestWindowFeature
     * runs first because window features have to be requested before content is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        instance = this;
        start(new UnityBridge());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * onStop disconnects the GPS client, so coming back from the stopped state reconnects it when
     * automatic location is on.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (myPrefs.autoLocation)
            startAutoLoc();
    }

    /**
     * Drops the GPS connection whenever the activity stops; onRestart re-establishes it.
     */
    @Override
    public void onStop() {
        GPSHelper.getInstance(this).disconnect(this);
        super.onStop();
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
        // The receivers and the preference listener registered in start are released here, so
        // start must have run before the activity is destroyed.
        unregisterReceiver(weatherReceiver);
        unregisterReceiver(forecastReceiver);
        unregisterReceiver(hourlyForecastReceiver);
        unregisterReceiver(locationReceiver);
        sPrefs.unregisterOnSharedPreferenceChangeListener(this);
        GPSHelper.getInstance(this).disconnect(this);
        mUnityPlayer.quit();
        super.onDestroy();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level is passed to Unity; other trim levels go to the
        // superclass alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to Unity. All other key events take the normal
        // dispatch path, which ends in onKeyDown or onKeyUp below and reaches Unity there.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
        return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Key, touch and generic motion input are all handed to Unity, and its return value reports
     * whether the event was consumed.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
    }

    /**
     * Initialises all state in a fixed order. The bridge must be set before loadPrefs, which
     * reports to it, and myLoc must exist before restoreData fills it. The receivers must be
     * registered before checkGPS or updateLocation, whose replies arrive as broadcasts.
     */
    public void start(AndroidBridge bridge){
        AppRater.app_launched(this);
        this.bridge = bridge;
        myPrefs = new Preferences();
        sPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        sPrefs.registerOnSharedPreferenceChangeListener(this);
        loadPrefs();
        myLoc = new MyLocation();
        // All thirteen slots start as default Weather objects, so every slot holds an object
        // before the first reply arrives.
        weather = new Weather[13];
        for (int i = 0; i < 13; i++)
            weather[i] = new Weather();
        gcmNetworkManager = GcmNetworkManager.getInstance(this);
        restoreData();
        weatherReceiver = new WeatherReceiver();
        IntentFilter filter = new IntentFilter(WEATHER_BROADCAST);
        registerReceiver(weatherReceiver, filter);
        forecastReceiver = new ForecastReceiver();
        IntentFilter filter2 = new IntentFilter(FORECAST_BROADCAST);
        registerReceiver(forecastReceiver, filter2);
        hourlyForecastReceiver = new HourlyForecastReceiver();
        IntentFilter filter3 = new IntentFilter(HOURLY_FORECAST_BROADCAST);
        registerReceiver(hourlyForecastReceiver, filter3);
        locationReceiver = new LocationReceiver();
        IntentFilter filter4 = new IntentFilter(LOCATION_BROADCAST);
        registerReceiver(locationReceiver, filter4);
        // With automatic location on, the Play services and permission checks lead to GPS;
        // otherwise the saved city name is geocoded.
        if(myPrefs.autoLocation)
            checkGPS();
        else
            updateLocation(false);
    }

    /**
     * Coordinates are stored as strings, so they are parsed back here. With nothing saved, the
     * place becomes 0,0 with empty addresses.
     */
    public void restoreData(){
            myLoc.setData(Double.parseDouble(sPrefs.getString("lat", "0")),
                    Double.parseDouble(sPrefs.getString("lon", "0")),
                    sPrefs.getString("address", ""),
                    sPrefs.getString("fullAddress", ""));
    }

    /**
     * Counterpart of restoreData, writing the same four keys as strings; apply writes
     * asynchronously.
     */
    public void saveData(){
        SharedPreferences.Editor prefsEditor = sPrefs.edit();
        prefsEditor.putString("lat", Double.toString(myLoc.getLat()));
        prefsEditor.putString("lon", Double.toString(myLoc.getLon()));
        prefsEditor.putString("address", myLoc.getAddress());
        prefsEditor.putString("fullAddress", myLoc.getFullAddress());
        prefsEditor.apply();
    }

    /**
     * Reads the language and country of the first configured locale (the single locale field
     * before Android N) and returns the code used for the weather URL's lang parameter.
     */
    public String getLanguage(){
        String ourLanguage = "";
        String ourCountry = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            ourLanguage  = getResources().getConfiguration().getLocales().get(0).getLanguage();
            ourCountry  = getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            ourLanguage  = getResources().getConfiguration().locale.getLanguage();
            ourCountry  = getResources().getConfiguration().locale.getCountry();
        }
                // Map locale codes to the ones the weather API expects
                switch (ourLanguage) {
                    // For example, Spanish "es" becomes "sp"; languages not listed pass through
                    // unchanged.
                    case "es":
                        ourLanguage = "sp";
                        break;
                    case "uk":
                        ourLanguage = "ua";
                        break;
                    case "sv":
                        ourLanguage = "se";
                        break;
                    // Chinese is split by country: TW gives "zh_tw", CN gives "zh_cn", and any
                    // other country leaves plain "zh".
                    case "zh":
                        if(ourCountry.equals("TW"))
                            ourLanguage = "zh_tw";
                        if(ourCountry.equals("CN"))
                            ourLanguage = "zh_cn";
                        break;
                    }
        return ourLanguage;
    }

    /**
     * Connecting the GPS client leads to onConnected, which starts the location requests.
     */
    private void startAutoLoc(){
        GPSHelper.getInstance(this).connect(this);
    }

    /**
     * Removes the listener's updates and disconnects. If the removal throws an
     * IllegalStateException or SecurityException, the exception is printed and the disconnect is
     * skipped.
     */
    private void stopAutoLoc(){
        try {
            fusedLocationProviderApi.removeLocationUpdates(GPSHelper.getInstance(this).getClient(), locationListener);
            GPSHelper.getInstance(this).disconnect(this);
        }catch (IllegalStateException e){
            e.printStackTrace();
        }catch(SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * Mirrors a changed key into myPrefs and reacts where the setting affects requests. It then
     * always reports the key to the bridge, including keys with no case here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key){
            // Turning automatic location on reconnects GPS; turning it off stops updates and
            // geocodes the saved city name instead.
            case "autoLocation":
                myPrefs.autoLocation = sPrefs.getBoolean("autoLocation", true);
                if(myPrefs.autoLocation) {
                    startAutoLoc();
                } else {
                    stopAutoLoc();
                    updateLocation(false);
                }
                break;
            case "cityName":
                myPrefs.cityName = sPrefs.getString("cityName", "");
                // A new city name only triggers a lookup while automatic location is off.
                if(!myPrefs.autoLocation)
                    updateLocation(false);
                break;
            // Units are part of every weather URL, so all three requests are rebuilt and sent at
            // once.
            case "units":
                myPrefs.units = sPrefs.getString("units", "metric");
                setWeatherAlarm(true, false);
                setForecastAlarm(true, false);
                setHourlyForecastAlarm(true, false);
                break;
            case "season":
                myPrefs.season = sPrefs.getString("season", "auto");
                break;
            case "timeFormat":
                myPrefs.timeFormat = sPrefs.getString("timeFormat", "H:mm");
                break;
            case "dateFormat":
                myPrefs.dateFormat = sPrefs.getString("dateFormat", "dd.MM");
                break;
            // Both frequencies come from the one weatherUpdFreq setting, so all three refresh
            // timers are rebuilt with it.
            case "weatherUpdFreq":
                myPrefs.weatherUpdFreq = Integer.parseInt(sPrefs.getString("weatherUpdFreq", "120"));
                setWeatherAlarm(true, false);
                myPrefs.forecastUpdFreq = Integer.parseInt(sPrefs.getString("weatherUpdFreq", "120"));
                setForecastAlarm(true, false);
                setHourlyForecastAlarm(true, false);
                break;
            // The color is also kept as a hex string; Color.WHITE (-1) becomes "ffffffff".
            case "color":
                myPrefs.color = sPrefs.getInt("color", Color.WHITE);
                myPrefs.unityColor = Integer.toHexString(myPrefs.color);
                break;
            case "showTemp":
                myPrefs.showTemp = sPrefs.getBoolean("showTemp", true);
                break;
            case "showWeatherMisc":
                myPrefs.showWeatherMisc = sPrefs.getBoolean("showWeatherMisc", true);
                break;
            case "fontSize":
                // Stored as a string and parsed here. The default "1.0f" parses because Java's
                // float parsing accepts the f suffix.
                myPrefs.fontSize = Float.parseFloat(sPrefs.getString("fontSize", "1.0f"));
                break;
            case "speed":
                myPrefs.speed = Float.parseFloat(sPrefs.getString("speed", "1.0f"));
                break;
            case "scroll":
                myPrefs.scroll = sPrefs.getBoolean("scroll", true);
                break;
            case "grass_quality":
                // These two are stored as floats rather than strings like the other numeric
                // settings, so getFloat reads them directly.
                myPrefs.grassQuality = sPrefs.getFloat("grass_quality", 0.0f);
                break;
            case "particles_quantity":
                myPrefs.particlesQuantity = sPrefs.getFloat("particles_quantity", 0.0f);
                break;
            case "drops":
                myPrefs.drops = sPrefs.getBoolean("drops", true);
                break;
            case "weatherPos":
                // List-style settings are kept as strings and parsed to int here.
                myPrefs.weatherPos = Integer.parseInt(sPrefs.getString("weatherPos", "1"));
                break;
            case "tempPos":
                myPrefs.tempPos = Integer.parseInt(sPrefs.getString("tempPos", "1"));
                break;
            case "frameRate":
                myPrefs.frameRate = Integer.parseInt(sPrefs.getString("frameRate", "30"));
                break;
            case "quality":
                myPrefs.quality = Integer.parseInt(sPrefs.getString("quality", "0"));
                break;
            case "postEffects":
                myPrefs.postEffects = sPrefs.getBoolean("postEffects", false);
                break;
        }
        bridge.preferencesUpdated(myPrefs, key);
    }

    /**
     * Reads every setting with the same defaults as onSharedPreferenceChanged, then hands the full
     * set to the bridge once.
     */
    private void loadPrefs(){
        myPrefs.autoLocation = sPrefs.getBoolean("autoLocation", true);
        myPrefs.cityName = sPrefs.getString("cityName", "");
        myPrefs.units = sPrefs.getString("units", "metric");
        myPrefs.dateFormat = sPrefs.getString("dateFormat", "dd.MM");
        myPrefs.timeFormat = sPrefs.getString("timeFormat", "H:mm");
        myPrefs.season = sPrefs.getString("season", "auto");
        myPrefs.weatherUpdFreq = Integer.parseInt(sPrefs.getString("weatherUpdFreq", "120"));
        // The forecast frequency is read from the weatherUpdFreq key too, matching the change
        // handler.
        myPrefs.forecastUpdFreq = Integer.parseInt(sPrefs.getString("weatherUpdFreq", "120"));
        myPrefs.color = sPrefs.getInt("color", Color.WHITE);
        myPrefs.unityColor = Integer.toHexString(myPrefs.color);
        myPrefs.showTemp = sPrefs.getBoolean("showTemp", true);
        myPrefs.showWeatherMisc = sPrefs.getBoolean("showWeatherMisc", true);
        myPrefs.fontSize = Float.parseFloat(sPrefs.getString("fontSize", "1.0f"));
        myPrefs.scroll = sPrefs.getBoolean("scroll", true);
        myPrefs.speed = Float.parseFloat(sPrefs.getString("speed", "1.0f"));
        myPrefs.grassQuality = sPrefs.getFloat("grass_quality", 0.0f);
        myPrefs.particlesQuantity = sPrefs.getFloat("particles_quantity", 0.0f);
        myPrefs.drops = sPrefs.getBoolean("drops", true);
        myPrefs.weatherPos = Integer.parseInt(sPrefs.getString("weatherPos", "1"));
        myPrefs.tempPos = Integer.parseInt(sPrefs.getString("tempPos", "1"));
        myPrefs.frameRate = Integer.parseInt(sPrefs.getString("frameRate", "30"));
        myPrefs.quality = Integer.parseInt(sPrefs.getString("quality", "0"));
        myPrefs.postEffects = sPrefs.getBoolean("postEffects", false);

        bridge.preferencesLoaded(myPrefs);
    }

    /**
     * Builds the current-weather URL for myLoc, stores it under WEATHER_URL, and then either
     * fetches at once or schedules a one-off task. With now set and a live network, it starts the
     * service directly. reschedule retries in 2 to 3 minutes, and now without a network uses a 0
     * to 1 second window that waits for connectivity. Otherwise the next refresh lands around
     * weatherUpdFreq minutes later.
     */
    void setWeatherAlarm(boolean now, boolean reschedule){
        String urlUnits;
        // The "hPa" setting still requests metric data; any other unit name goes into the URL
        // unchanged.
        if(myPrefs.units.equals("hPa"))
            urlUnits = "metric";
        else
            urlUnits = myPrefs.units;
        String url = System.getProperty("weather.server", "http://api.openweathermap.org") + "/data/2.5/weather?lat=" + myLoc.getLat() + "&lon=" + myLoc.getLon() + "&units=" + urlUnits + "&APPID=YOUR_OPENWEATHERMAP_APP_ID&lang=" + getLanguage();
        SharedPreferences.Editor prefsEditor = sPrefs.edit();
        prefsEditor.putString(WEATHER_URL, url);
        prefsEditor.apply();

        if(isOnline() && now && !reschedule) {
            Intent intent = new Intent(this, WeatherRequestService.class);
            intent.putExtra("url", url);
            startService(intent);
        }
        else {
            int execWindowStart;
            int execWindowEnd;
            if(now){
                execWindowStart = 0;
                execWindowEnd = 1;
            } else if (reschedule){
                execWindowStart = 120;
                execWindowEnd = 180;
            } else {
                // The window is in seconds, five minutes either side of the frequency: with 120
                // minutes, the task runs between 6900 and 7500 seconds from now.
                execWindowStart = (myPrefs.weatherUpdFreq - 5) * 60;
                execWindowEnd = (myPrefs.weatherUpdFreq + 5) * 60;
            }

            Bundle extras = new Bundle();
            extras.putString("url", url);
            // The task requires a connected network. The shared tag with setUpdateCurrent replaces
            // any pending weather task rather than queuing a second one.
            Task task = new OneoffTask.Builder()
                    .setService(RequestService.class)
                    .setExecutionWindow(execWindowStart, execWindowEnd)
                    .setTag(WEATHER_REQUEST_TAG)
                    .setUpdateCurrent(true)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setRequiresCharging(false)
                    .setExtras(extras)
                    .build();
            gcmNetworkManager.schedule(task);
        }
    }

    /**
     * Same flow as setWeatherAlarm for the daily forecast, asking for cnt=10 entries and storing
     * the URL under FORECAST_URL.
     */
    void setForecastAlarm(boolean now, boolean reschedule){
        String urlUnits;
        if(myPrefs.units.equals("hPa"))
            urlUnits = "metric";
        else
            urlUnits = myPrefs.units;
        String url = System.getProperty("weather.server", "http://api.openweathermap.org") + "/data/2.5/forecast/daily?lat=" + myLoc.getLat() + "&lon=" + myLoc.getLon() + "&cnt=10&units=" + urlUnits + "&APPID=YOUR_OPENWEATHERMAP_APP_ID" + "&lang=" + getLanguage();
        SharedPreferences.Editor prefsEditor = sPrefs.edit();
        prefsEditor.putString(FORECAST_URL, url);
        prefsEditor.apply();

        if(isOnline() && now && !reschedule) {
            Intent intent = new Intent(this, ForecastRequestService.class);
            intent.putExtra("url", url);
            startService(intent);
        }
        else {
            int execWindowStart;
            int execWindowEnd;
            if(now){
                execWindowStart = 0;
                execWindowEnd = 1;
            } else if (reschedule){
                execWindowStart = 120;
                execWindowEnd = 180;
            } else {
                // forecastUpdFreq holds the weatherUpdFreq value, so this window matches the
                // weather one (115 to 125 minutes for the default 120).
                execWindowStart = (myPrefs.forecastUpdFreq - 5) * 60;
                execWindowEnd = (myPrefs.forecastUpdFreq + 5) * 60;
            }

            Bundle extras = new Bundle();
            extras.putString("url", url);
            Task task = new OneoffTask.Builder()
                    .setService(RequestService.class)
                    .setExecutionWindow(execWindowStart, execWindowEnd)
                    .setTag(FORECAST_REQUEST_TAG)
                    .setUpdateCurrent(true)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setRequiresCharging(false)
                    .setExtras(extras)
                    .build();
            gcmNetworkManager.schedule(task);
        }
    }

    /**
     * Same flow again for the hourly forecast endpoint, with its own tag and stored URL; it also
     * uses forecastUpdFreq for its timing.
     */
    void setHourlyForecastAlarm(boolean now, boolean reschedule){
        String urlUnits;
        if(myPrefs.units.equals("hPa"))
            urlUnits = "metric";
        else
            urlUnits = myPrefs.units;
        String url = System.getProperty("weather.server", "http://api.openweathermap.org") + "/data/2.5/forecast?lat=" + myLoc.getLat() + "&lon=" + myLoc.getLon() + "&cnt=10&units=" + urlUnits + "&APPID=YOUR_OPENWEATHERMAP_APP_ID" + "&lang=" + getLanguage();
        SharedPreferences.Editor prefsEditor = sPrefs.edit();
        prefsEditor.putString(HOURLY_FORECAST_URL, url);
        prefsEditor.apply();

        if(isOnline() && now && !reschedule) {
            Intent intent = new Intent(this, HourlyForecastRequestService.class);
            intent.putExtra("url", url);
            startService(intent);
        }
        else {
            int execWindowStart;
            int execWindowEnd;
            if(now){
                execWindowStart = 0;
                execWindowEnd = 1;
            } else if (reschedule){
                execWindowStart = 120;
                execWindowEnd = 180;
            } else {
                execWindowStart = (myPrefs.forecastUpdFreq - 5) * 60;
                execWindowEnd = (myPrefs.forecastUpdFreq + 5) * 60;
            }

            Bundle extras = new Bundle();
            extras.putString("url", url);
            Task task = new OneoffTask.Builder()
                    .setService(RequestService.class)
                    .setExecutionWindow(execWindowStart, execWindowEnd)
                    .setTag(HOURLY_FORECAST_REQUEST_TAG)
                    .setUpdateCurrent(true)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setRequiresCharging(false)
                    .setExtras(extras)
                    .build();
            gcmNetworkManager.schedule(task);
        }
    }

    /**
     * Builds a geocoding URL, stores it with IS_CITY, and starts or schedules the lookup. The URL
     * is either a reverse lookup by myLoc's coordinates (city true) or a forward search by the
     * typed city name. Calls within 3 whole seconds of the last accepted one are dropped entirely:
     * with lastLocUpdate at 100, a call at 103 is ignored and one at 104 goes through.
     */
    void setLocationAlarm(boolean city, boolean reschedule){
        if(System.currentTimeMillis()/1000 - lastLocUpdate > 3) {
            lastLocUpdate = System.currentTimeMillis()/1000;
            String url = "";
            if (city)
                url = System.getProperty("location.server", "https://nominatim.openstreetmap.org") + "/reverse?format=json&lat=" + myLoc.getLat() + "&lon=" + myLoc.getLon() + "&zoom=18&addressdetails=1";
            else
                try {
                    // The city name is URL-encoded as UTF-8. If encoding throws, url stays empty
                    // and is still stored and used.
                    url = System.getProperty("location.server", "https://nominatim.openstreetmap.org") + "/search?q=" + URLEncoder.encode(myPrefs.cityName, "UTF-8") + "&format=json&polygon=0&addressdetails=1&limit=1";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            SharedPreferences.Editor prefsEditor = sPrefs.edit();
            prefsEditor.putString(LOCATION_URL, url);
            prefsEditor.putBoolean(IS_CITY, city);
            prefsEditor.apply();

            // Unlike the weather methods there is no now flag: online first attempts start
            // immediately, and anything else is scheduled.
            if (isOnline() && !reschedule) {
                Intent intent = new Intent(this, LocationRequestService.class);
                intent.putExtra("url", url);
                intent.putExtra("city", city);
                startService(intent);
            } else {
                int execWindowStart;
                int execWindowEnd;
                Bundle extras = new Bundle();
                extras.putString("url", url);
                extras.putBoolean("city", city);
                // Retries after a failed reply wait 2 to 3 seconds; offline first attempts use a 0
                // to 1 second window that waits for the network.
                if (reschedule) {
                    execWindowStart = 2;
                    execWindowEnd = 3;
                } else {
                    execWindowStart = 0;
                    execWindowEnd = 1;
                }

                Task task = new OneoffTask.Builder()
                        .setService(RequestService.class)
                        .setExecutionWindow(execWindowStart, execWindowEnd)
                        .setTag(LOCATION_REQUEST_TAG)
                        .setUpdateCurrent(true)
                        .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                        .setRequiresCharging(false)
                        .setExtras(extras)
                        .build();
                gcmNetworkManager.schedule(task);
            }
        }
    }

    /**
     * Chooses the lookup for the current mode. With automatic location, a known fix is
     * reverse-geocoded, with its addresses cleared until the reply. With no fix, a message is
     * shown and, if the saved place has an address, weather is refreshed for it. In manual mode a
     * non-empty city name is searched, otherwise a message is shown.
     */
    public void updateLocation(boolean reschedule){
        if(myPrefs.autoLocation) {
            if (myLocation != null) {
                myLoc.setData(myLocation.getLatitude(), myLocation.getLongitude(), null, null);
                setLocationAlarm(true, reschedule);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.location_not_found), Toast.LENGTH_LONG);
                toast.show();
                if (myLoc.getAddress() != null && !myLoc.getAddress().equals("")) {
                    setWeatherAlarm(true, false);
                    setForecastAlarm(true, false);
                    setHourlyForecastAlarm(true, false);
                }
            }
        } else {
            if(myPrefs.cityName != null && !myPrefs.cityName.equals(""))
                setLocationAlarm(false, reschedule);
            else {
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.city_not_found), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Accepts a fix only when there is none yet or it lies more than 3000 metres from the stored
     * one, so small movements don't start new lookups and weather requests.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if(myLocation == null || location.distanceTo(myLocation) > 3000){
                myLocation = location;
                updateLocation(false);
            }
        }
    };

    /**
     * Called once the GPS client connects after startAutoLoc.
     */
    @Override
    public void onConnected(Bundle bundle) {
        startLocRequests();
    }

    /**
     * Uses the last known location at once, then checks the device's location settings before
     * asking for periodic high-accuracy updates. If the permission is missing, the
     * SecurityException leads to checkLocPermission, which calls back here once it is granted.
     */
    void startLocRequests(){
        try {
            // This may be null, in which case updateLocation shows the location-not-found message.
            myLocation = fusedLocationProviderApi.getLastLocation(GPSHelper.getInstance(this).getClient());
            updateLocation(false);
            final LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(1000 * 60 * 30); //30min
            locationRequest.setFastestInterval(1000 * 60 * 15); //15min
            // Updates closer than 10 km apart aren't delivered; the listener then applies its own
            // 3 km filter.
            locationRequest.setSmallestDisplacement(10000); //10km
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(GPSHelper.getInstance(this).getClient(), builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            try {
                                fusedLocationProviderApi.requestLocationUpdates(
                                        GPSHelper.getInstance(UnityPlayerActivity.this).getClient(), locationRequest, locationListener);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but this can be fixed by showing the user a dialog
                            try {
                                // Request code 111 comes back in onActivityResult, which
                                // reconnects on OK or asks for a city on cancel.
                                status.startResolutionForResult(UnityPlayerActivity.this, 111);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }
                            break;
                        // With no way to change the settings, the user is asked for a city name
                        // instead.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            showCityDialog();
                            break;
                    }
                }
            });
        } catch (SecurityException e) {
            e.printStackTrace();
            checkLocPermission();
        }
    }

    /**
     * Asks for fine location through PermissionEverywhere with the app name, request text and
     * icon, and retries startLocRequests only if the first result is a grant.
     */
    void checkLocPermission(){
        PermissionEverywhere.getPermission(getApplicationContext(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                10000,
                getResources().getString(R.string.app_name),
                getResources().getString(R.string.loc_request_text),
                R.drawable.icon).enqueue(new PermissionResultCallback() {
            @Override
            public void onComplete(PermissionResponse response) {
                if (response.grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startLocRequests();
            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Parses a current-weather reply into slot 6, schedules the next regular refresh and reports
     * the slot. A malformed reply schedules a retry in 2 to 3 minutes instead.
     */
    private class WeatherReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                JSONObject object = new JSONObject(intent.getStringExtra("data"));
                JSONObject main = object.getJSONObject("main");

                // getInt truncates decimal values, so a temperature of 21.7 is kept as 21.
                int temp = main.getInt("temp");
                int humidity = main.getInt("humidity");
                int pressure = main.getInt("pressure");
                int tempMin = main.getInt("temp_min");
                int tempMax = main.getInt("temp_max");

                JSONObject wind = object.getJSONObject("wind");
                double speed = wind.getDouble("speed");
                int deg = wind.getInt("deg");

                JSONObject cloud = object.getJSONObject("clouds");
                int clouds = cloud.getInt("all");

                JSONArray weatherArr = object.getJSONArray("weather");
                JSONObject weatherObj= weatherArr.getJSONObject(0);
                String description = weatherObj.getString("description");
                int id = weatherObj.getInt("id");

                // The receive time, in seconds, is used as the timestamp for current weather.
                long mTime = System.currentTimeMillis()/1000;

                weather[6] = new Weather(temp, tempMin, tempMax, id, humidity, speed, deg, pressure, description, mTime, clouds);
                setWeatherAlarm(false, false);
                bridge.weatherUpdated(weather[6], 6);
            } catch (JSONException e) {
                e.printStackTrace();
                setWeatherAlarm(false,true);
            }
        }
    }

    /**
     * Fills slots 7 to 12 from list entries 1 to 6, skipping entry 0, then schedules the next
     * refresh and reports the six slots. A missing field aborts the parse and schedules a retry,
     * and slots already written keep their new values.
     */
    private class ForecastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try {
                JSONObject object = new JSONObject(intent.getStringExtra("data"));
                JSONArray list = object.getJSONArray("list");

                for(int k = 0; k < 6; k++){
                    JSONObject jo = list.getJSONObject(k + 1);
                    long time = jo.getLong("dt");

                    JSONObject temp = jo.getJSONObject("temp");
                    int tempMin = temp.getInt("min");
                    int tempMax = temp.getInt("max");

                    int pressure = jo.getInt("pressure");
                    int humidity = jo.getInt("humidity");

                    JSONArray weatherArr = jo.getJSONArray("weather");
                    JSONObject weath = weatherArr.getJSONObject(0);
                    int id = weath.getInt("id");
                    String description = weath.getString("description");

                    double speed = jo.getDouble("speed");
                    int deg = jo.getInt("deg");
                    int clouds = jo.getInt("clouds");
                    // Daily entries carry no single temperature, so 0 is stored alongside the min
                    // and max, with the entry's own dt as time.
                    weather[k + 7] = new Weather(0, tempMin, tempMax, id, humidity, speed, deg, pressure, description, time, clouds);
                }
                setForecastAlarm(false, false);
                for(int i = 7; i < weather.length; i++) {
                    bridge.weatherUpdated(weather[i], i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setForecastAlarm(false,true);
            }
        }
    }

    /**
     * Finds the first list entry whose time is in the future and stores it and the next five in
     * slots 5 down to 0, then reports slots 0 to 5 in order. A parsing failure schedules a retry
     * instead of the next refresh.
     */
    private class HourlyForecastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int i;
            try {
                JSONObject object = new JSONObject(intent.getStringExtra("data"));
                long milis = System.currentTimeMillis();
                JSONArray list = object.getJSONArray("list");

                for(i = 0; i < list.length(); i++){
                    // dt is in seconds, so it is multiplied by 1000 before comparing with the
                    // clock in milliseconds.
                    if(list.getJSONObject(i).getLong("dt") * 1000 > milis){
                        for(int k = i; k < i + 6; k++){
                            JSONObject jo = list.getJSONObject(k);
                            long time = jo.getLong("dt");

                            JSONObject main = jo.getJSONObject("main");
                            int temperature = main.getInt("temp");
                            int pressure = main.getInt("pressure");
                            int humidity = main.getInt("humidity");

                            JSONArray weatherArr = jo.getJSONArray("weather");
                            JSONObject weath = weatherArr.getJSONObject(0);
                            int id = weath.getInt("id");
                            String description = weath.getString("description");

                            JSONObject wind = jo.getJSONObject("wind");
                            double speed = wind.getDouble("speed");
                            int deg = wind.getInt("deg");

                            JSONObject clouds = jo.getJSONObject("clouds");
                            int cloud = clouds.getInt("all");

                            // Slots are filled in reverse: with the first future entry at i = 3,
                            // entry 3 goes to slot 5, entry 4 to slot 4, and entry 8 to slot 0.
                            weather[5 - (k - i)] = new Weather(temperature, 0, 0, id, humidity, speed, deg, pressure, description, time, cloud);
                        }
                        // Setting i to the list length ends the outer loop after the first match.
                        i = list.length();
                    }
                }
                setHourlyForecastAlarm(false, false);
                for(i = 0; i < 6; i++) {
                    bridge.weatherUpdated(weather[i], i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                setHourlyForecastAlarm(false,true);
            }
        }
    }

    /**
     * Takes a geocoding reply, derives a short and a full address, saves the place and shows the
     * full name. It then requests all three weather kinds for the new coordinates before telling
     * the bridge. A malformed reply retries the lookup through updateLocation(true).
     */
    private class LocationReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String address = "";
            try {
                JSONObject object = new JSONObject(intent.getStringExtra("data"));
                double lat = object.getDouble("lat");
                double lon = object.getDouble("lon");
                String addr = object.getString("display_name");
                // The full address puts each comma-separated part on its own line, so "A, B"
                // becomes "A,\nB".
                String fullAddr = addr.replace(", ", ",\n");
                JSONObject addressObj = object.getJSONObject("address");

                // Later checks override earlier ones, so the most local name wins: a reply with
                // both city and village keeps the village, and one with only state and country
                // keeps the state.
                if(addressObj.has("country"))
                    address = addressObj.getString("country");
                if(addressObj.has("state"))
                    address = addressObj.getString("state");
                if(addressObj.has("county"))
                    address = addressObj.getString("county");
                if(addressObj.has("city"))
                    address = addressObj.getString("city");
                if(addressObj.has("town"))
                    address = addressObj.getString("town");
                if(addressObj.has("hamlet"))
                    address = addressObj.getString("hamlet");
                if(addressObj.has("village"))
                    address = addressObj.getString("village");

                myLoc.setData(lat, lon, address, fullAddr);
                Toast toast = Toast.makeText(UnityPlayerActivity.this, addr, Toast.LENGTH_LONG);
                toast.show();
                saveData();

                setWeatherAlarm(true,false);
                setForecastAlarm(true,false);
                setHourlyForecastAlarm(true,false);
                bridge.locationUpdated(myLoc);
            } catch (JSONException e) {
                e.printStackTrace();
                updateLocation(true);
            }
        }
    }

    /**
     * True only when an active network exists and reports itself connected; callers use it to
     * choose between starting a request service and scheduling a task.
     */
    private boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public void showPrefs(){
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the store details page through an ACTION_VIEW intent.
     */
    public void buyWallpaper(){
        Uri uri = Uri.parse("market://details?id=com.example.nlw3d");
        Intent linkIntent2 = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(linkIntent2);
    }

    /**
     * First step of automatic location: Play services must be available before permissions are
     * checked. A resolvable problem shows the system dialog with request code 1000; any other
     * problem goes to showNoGPSDialog.
     */
    void checkGPS(){
        GoogleApiAvailability gmsAvailability = GoogleApiAvailability.getInstance();
        int errorCode = gmsAvailability.isGooglePlayServicesAvailable(this);
        if (errorCode == ConnectionResult.SUCCESS)
            checkPermission();
        else if (gmsAvailability.isUserResolvableError(errorCode))
            gmsAvailability.showErrorDialogFragment(this, errorCode, 1000);
        else
            showNoGPSDialog();
    }

    /**
     * Its only button finishes the activity.
     */
    void showNoGPSDialog(){
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.GPS_requered))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * With fine location already granted, it connects GPS directly. Otherwise it asks, showing a
     * rationale first when the system suggests one. Cancelling the rationale falls back to the
     * city dialog, and the system's answer arrives in onRequestPermissionsResult.
     */
    void checkPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.loc_request_text))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(UnityPlayerActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showCityDialog();
                            }
                        }).show();
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
            }
        } else {
            startAutoLoc();
        }
    }

    /**
     * A grant starts automatic location; a denial or an empty result asks for a city name.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startAutoLoc();
        else
            showCityDialog();
    }

    /**
     * Saves a non-empty entry as the city, turns automatic location off, then geocodes it. These
     * writes also reach onSharedPreferenceChanged, which can start a lookup itself, and the
     * 3-second throttle in setLocationAlarm drops a repeat within that time.
     */
    void showCityDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        alert.setTitle(getString(R.string.city_name_title));
        alert.setView(edittext);
        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (!edittext.getText().toString().isEmpty()) {
                    SharedPreferences sPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = sPrefs.edit();
                    prefsEditor.putString("cityName", edittext.getText().toString());
                    prefsEditor.putBoolean("autoLocation", false);
                    prefsEditor.apply();
                    updateLocation(false);
                }
            }
        });
        alert.show();
    }

    /**
     * Handles the two system dialogs started here: 1000 from the Play services check and 111 from
     * the location settings check. Other request codes and other result codes are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1000:
                if (resultCode != RESULT_OK)
                    showNoGPSDialog();
                else
                    checkPermission();
                break;
            case 111:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        startAutoLoc();
                        break;
                    case Activity.RESULT_CANCELED:
                        showCityDialog();
                        break;
                }
                break;
        }
    }

    /**
     * Receives everything this activity produces; weatherUpdated's second argument is the weather
     * slot index, 0 to 12.
     */
    public interface AndroidBridge {
        void locationUpdated(MyLocation myLoc);
        void weatherUpdated(Weather weather, int hour);
        void preferencesLoaded(Preferences myPrefs);
        void preferencesUpdated(Preferences myPrefs, String key);
    }

    /**
     * Finishes the activity explicitly after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
