package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player (Unity is the host engine and is not part of this project). It
 * holds the current activity that the host sets, prints one line per message sent to a game
 * object and keeps the messages so that the caller playing Unity's part can read them.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    private static final List<String[]> sMessages = new ArrayList<>();

    /**
     * Only prints and records the message in this stub, unlike Unity, which calls the named method
     * on the game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
        synchronized (sMessages) {
            sMessages.add(new String[] {gameObject, method, message});
        }
    }

    /**
     * The messages sent so far, each as {gameObject, method, message}, oldest first.
     */
    public static List<String[]> getMessages() {
        synchronized (sMessages) {
            return new ArrayList<>(sMessages);
        }
    }

    public static void clearMessages() {
        synchronized (sMessages) {
            sMessages.clear();
        }
    }
}
