/*
 * Each bridge method passes its arguments to send as alternating names and values. send builds a
 * JSON object from them with Gson and delivers it through UnitySendMessage to the scene object
 * named by SCENE_OBJECT, with the call's name as the method.
 */
package ru.evrerex.abadzhev.nlw3dapp;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

/**
 * Hands each AndroidBridge call on to the scene's AndroidBridge object as one UnitySendMessage,
 * named after the call, with its arguments as a JSON object keyed by their names.
 */
public class UnityBridge implements UnityPlayerActivity.AndroidBridge {

    /**
     * Package-visible so the test Host can build the same prefix when it reads received messages.
     */
    static final String SCENE_OBJECT = "AndroidBridge";
    private final Gson gson = new Gson();

    @Override
    public void locationUpdated(MyLocation myLoc) {
        send("locationUpdated", "myLoc", myLoc);
    }

    @Override
    public void weatherUpdated(Weather weather, int hour) {
        send("weatherUpdated", "weather", weather, "hour", hour);
    }

    @Override
    public void preferencesLoaded(Preferences myPrefs) {
        send("preferencesLoaded", "myPrefs", myPrefs);
    }

    @Override
    public void preferencesUpdated(Preferences myPrefs, String key) {
        send("preferencesUpdated", "myPrefs", myPrefs, "key", key);
    }

    /** Sends the call with its arguments, given as name, value, name, value... */
    private void send(String method, Object... namesAndValues) {
        JsonObject args = new JsonObject();
        // Requires an even number of arguments with a String in every even slot. For example,
        // weatherUpdated with hour 6 sends {"weather":{...},"hour":6}.
        for (int i = 0; i < namesAndValues.length; i += 2)
            args.add((String) namesAndValues[i], gson.toJsonTree(namesAndValues[i + 1]));
        // Each value goes through toJsonTree first, so nested objects such as Weather stay objects
        // and are not quoted strings.
        UnityPlayer.UnitySendMessage(SCENE_OBJECT, method, gson.toJson(args));
    }
}
