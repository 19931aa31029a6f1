package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view: a plain, empty view. The scene is not rebuilt;
 * UnitySendMessage prints each message that the app sends to it on one line, and the lifecycle
 * calls do nothing more.
 */
public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + " " + method + " " + message);
    }

    /**
     * Unity's player pauses its game loop and sound here, but this stub has nothing running to
     * pause.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
    }

    public void lowMemory() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    /** The engine takes every key and touch; no scene here acts on them. */
    public boolean injectEvent(InputEvent event) {
        return true;
    }
}
