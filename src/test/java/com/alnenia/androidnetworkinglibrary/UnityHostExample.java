package com.alnenia.androidnetworkinglibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Example that plays the Unity game's part, with Robolectric standing in for the device. Its name
 * keeps it out of the test run; the README gives the command that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Every printed line still reaches the console; a copy lets the messages to the game be counted.
        PrintStream console = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                seen.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                seen.write(b, off, len);
            }
        }, true));

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        HTTPWrapper wrapper = new HTTPWrapper();
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out; // the same stream, so that no log line cuts a long message
        }
        wrapper.enableLogging(Boolean.getBoolean("log"));
        if (Boolean.getBoolean("offline")) {
            ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        System.out.println("checkReachability: " + wrapper.checkReachability());

        boolean pause = Boolean.getBoolean("pause");
        if (pause) {
            wrapper.suspendCallbacks();
        }
        String[] urls = System.getProperty("urls", "").split(",");
        String body = System.getProperty("body");
        byte[] data = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < urls.length; i++) {
            wrapper.networkRequest(i + 1, urls[i], System.getProperty("headers", "{}"),
                    System.getProperty("method", "GET"), data, data == null ? 0 : data.length);
        }
        if (pause) {
            idle(2000, () -> false);
            System.out.println("The game resumes: resumeCallbacks()");
            wrapper.resumeCallbacks();
        }
        idle(30000, () -> seen.toString().split("UnitySendMessage SystemServices ResponseHandler", -1).length > urls.length);
        System.setOut(console);
    }

    /** Idles the main looper, Unity's main thread, until done or millis have passed. */
    private static void idle(long millis, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
