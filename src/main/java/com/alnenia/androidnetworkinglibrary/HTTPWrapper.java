package com.alnenia.androidnetworkinglibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;

/**
 * Main class for performing network requests from Unity.
 */
public class HTTPWrapper {
    /** Reference to Android logging state. */
    private static boolean loggingEnabled = false;
    /** Reference to queued result handling. */
    private boolean callbacksSuspended = false;
    /** Collection for network response results. */
    private LinkedList<String> queuedResults = new LinkedList<String>();

    /**
     * Sets application logging behavior.
     *
     * @param enable A boolean indicating if logging is enabled for debugging.
     */
    public void enableLogging(Boolean enable) {
        // Static, so the setting applies to every wrapper and to log calls from request tasks; a
        // null argument fails when unboxed.
        loggingEnabled = enable;
    }

    /**
     * Performs an HTTP network request.
     *
     * @param id Identifier of the request.
     * @param uri Endpoint string for request execution.
     * @param headerJson JSON object string of header content.
     * @param  method Applicable HTTP method.
     * @param  data Optional byte array for created streams.
     * @param size Numerical amount of specified data length.
     */
    public void networkRequest(int id, String uri, String headerJson, String method, byte[] data, int size) {
        // Each request gets its own task, so results can come back in any order; Unity matches
        // them by Id.
        NetworkRequestParams params = new NetworkRequestParams();
        params.Id = id;
        params.Uri = uri;
        params.HeaderJson = headerJson;
        params.Method = method;
        params.Data = data;
        params.Size = size;
        params.ResponseHandler = this;

        NetworkRequestTask task = new NetworkRequestTask();
        task.execute(params);
    }

    /** Temporarily ceases callbacks. */
    public synchronized void suspendCallbacks() {
        callbacksSuspended = true;
    }

    /** Resumes callbacks and completes interrupted activity. */
    public synchronized void resumeCallbacks() {
        callbacksSuspended = false;
        // Drains results in arrival order; the head is removed only after it has been sent.
        while (queuedResults.size() > 0) {
            broadcastResponseToUnity(queuedResults.getFirst());
            queuedResults.removeFirst();
        }
    }

    public boolean checkReachability() {
        // A network that is still connecting counts as reachable; with no active network the info
        // is null and this returns false.
        ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }

        return false;
    }

    /**
     * Delivers the result to Unity, or queues it while callbacks are suspended.
     *
     * @param result Output string for request result.
     */
    protected synchronized void onComplete(String result) {
        // Results are held rather than dropped while suspended, and resumeCallbacks delivers them.
        if (!callbacksSuspended) {
            broadcastResponseToUnity(result);
        } else {
            queuedResults.add(result);
        }
    }

    /**
     * Sends the response to the Unity response handler.
     *
     * @param result Output string for request result.
     */
    private void broadcastResponseToUnity(String result) {
        log("broadcasting to Unity");
        // Unity needs a GameObject named SystemServices with a ResponseHandler method to receive
        // this.
        UnityPlayer.UnitySendMessage("SystemServices",
                "ResponseHandler",
                result);
    }

    /**
     * Logs message if logging is enabled.
     *
     * @param message Message string to output.
     */
    static void log(String message) {
        if (loggingEnabled) {
            Log.v("Wrapper", message);
        }
    }
}
