package ru.evrerex.abadzhev.nlw3dapp;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

/**
 * Hands each AndroidBridge call on to the scene's AndroidBridge object as one UnitySendMessage,
 * named after the call, with its arguments as a JSON object keyed by their names.
 */
public class UnityBridge implements UnityPlayerActivity.AndroidBridge {

    static final String SCENE_OBJECT = "AndroidBridge";
    private final Gson gson = new Gson();

    @Override
    public void locationUpdated(MyLocation myLoc) {
        send("locationUpdated", args("myLoc", myLoc));
    }

    @Override
    public void weatherUpdated(Weather weather, int hour) {
        JsonObject args = args("weather", weather);
        args.addProperty("hour", hour);
        send("weatherUpdated", args);
    }

    @Override
    public void preferencesLoaded(Preferences myPrefs) {
        send("preferencesLoaded", args("myPrefs", myPrefs));
    }

    @Override
    public void preferencesUpdated(Preferences myPrefs, String key) {
        JsonObject args = args("myPrefs", myPrefs);
        args.addProperty("key", key);
        send("preferencesUpdated", args);
    }

    private JsonObject args(String name, Object value) {
        JsonObject args = new JsonObject();
        args.add(name, gson.toJsonTree(value));
        return args;
    }

    private void send(String method, JsonObject args) {
        UnityPlayer.UnitySendMessage(SCENE_OBJECT, method, gson.toJson(args));
    }
}
