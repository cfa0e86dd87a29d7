/*
 * Stand-in for Unity's player class, which the Unity engine brings at run time. It holds only what
 * the library calls, for the build, the tests and the example; the packaged jar leaves it out.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's activity; the host sets it. */
    public static Activity currentActivity;

    /** Prints one line per message that would reach the game. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
