/*
 * Base class for the Robolectric tests. Before each test it starts a server on the places file,
 * points the weather and location server properties at it, clears the GPSHelper singleton and
 * wraps System.out so every printed line is kept. After each test it restores the console and
 * stops the server. run drives each started service to completion. scene and weather read back the
 * printed lines, so they see only output between startHost and stopHost.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/**
 * Plays the host's part for the start and the tests: the stand-in server with the sample places,
 * each service that the app starts, built and handed its intent, and the main looper, idled. It
 * keeps each message that the scene stand-in receives.
 */
public abstract class Host {

    private StandInServer server;
    private PrintStream console;
    private final List<String> sceneMessages = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        server = new StandInServer(Paths.get("stubs/server/places.json"));
        // Set for each test, because the server and its URL are new each time.
        System.setProperty("weather.server", server.url());
        System.setProperty("location.server", server.url());
        // GPSHelper keeps its client, built with an earlier test's context, for the whole run.
        Field gpsHelper = GPSHelper.class.getDeclaredField("instance");
        gpsHelper.setAccessible(true);
        gpsHelper.set(null, null);
        console = System.out;
        // An autoflushing wrapper over the saved console. Only println(String) is recorded, so
        // print or println of other types pass through unrecorded.
        System.setOut(new PrintStream(console, true) {
            @Override
            public void println(String line) {
                sceneMessages.add(line);
                super.println(line);
            }
        });
    }

    @After
    public void stopHost() {
        // Restoring the console ends the capture; the next test's Host installs its own wrapper
        // and list.
        System.setOut(console);
        server.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A GPS fix at this place, taken now. */
    static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are now, so the fix looks fresh
        // by either clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(UnityPlayerActivity.PREFS, Context.MODE_PRIVATE);
    }

    /** Runs each service that the app has started, and what they start in turn, idling the main looper. */
    static void run() throws Exception {
        // Idles first, so services started by queued main-thread work are already recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no started service is left, so services started by a finished one, or by
        // receivers of its broadcast, run in the same call.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // After startCommand, the loop below waits for the service to stop itself. It polls
            // every 5 ms and fails after 4000 waits, about 20 seconds.
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            for (int waits = 0; !shadowOf(service.get()).isStoppedBySelf(); waits++) {
                assertTrue(type + " did not finish", waits < 4000);
                Thread.sleep(5);
            }
            service.destroy();
            // Idling after destroy runs what the finished service posted to the main thread, which
            // may start further services for the loop to pick up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The alarm of the task of this tag, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(String tag) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (tag.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        return null;
    }

    /** Seconds from now until the task of this tag is due. */
    static long dueIn(String tag) {
        // Rounds to whole seconds, so an alarm 1499.6 s ahead gives 1500. Throws
        // NullPointerException when no alarm has the tag.
        return Math.round((alarm(tag).triggerAtTime - System.currentTimeMillis()) / 1000.0);
    }

    /** The arguments of each message of this name that the scene received, oldest first. */
    List<JsonObject> scene(String method) {
        List<JsonObject> found = new ArrayList<>();
        // Matches lines such as "AndroidBridge weatherUpdated {...}" and takes everything after
        // the second space as the JSON arguments.
        String prefix = UnityBridge.SCENE_OBJECT + " " + method + " ";
        for (String line : sceneMessages)
            if (line.startsWith(prefix))
                found.add(JsonParser.parseString(line.substring(prefix.length())).getAsJsonObject());
        return found;
    }

    /** The latest weather the scene received for this hour. */
    JsonObject weather(int hour) {
        JsonObject latest = null;
        for (JsonObject message : scene("weatherUpdated"))
            if (message.get("hour").getAsInt() == hour)
                latest = message.getAsJsonObject("weather");
        return latest;
    }
}
