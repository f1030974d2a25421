/*
 * Answers network questions from ConnectivityManager's active network, fetched anew on each call,
 * so each result reflects the moment of that call.
 */
package com.bellaro.elephantsoundsringtones;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, read through the running application so callers need no
 * context.
 */
public final class NetworkUtils {
    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network; each check below then answers false.
        return cm.getActiveNetworkInfo();
    }

    /** True when a network is possible, even if it is still connecting. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // Wi-Fi counts only when it is the active network and connected; a connected mobile
        // network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
