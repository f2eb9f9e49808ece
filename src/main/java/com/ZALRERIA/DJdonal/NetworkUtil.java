/*
 * Static checks of connectivity and external storage. getActiveNetwork gets the application
 * Context by reflection on ActivityThread.currentApplication, so callers need not pass one. When
 * that lookup fails, or there is no connectivity service, it gives null and both network checks
 * return false.
 */
package com.ZALRERIA.DJdonal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for callers that hold no Context; the application's is used.
 */
final class NetworkUtil {

    private NetworkUtil() {
    }

    private static NetworkInfo getActiveNetwork() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager != null ? manager.getActiveNetworkInfo() : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    static boolean isConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The audio cache lives on external storage, which must be mounted for writing.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
