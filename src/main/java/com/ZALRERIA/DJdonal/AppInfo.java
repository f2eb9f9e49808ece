/*
 * Reads the app's label resource id from its ApplicationInfo and turns such an id into its string.
 */
package com.ZALRERIA.DJdonal;

import android.content.Context;

/**
 * The app's name, as the share texts use it.
 */
final class AppInfo {

    private AppInfo() {
    }

    static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameRes) {
        return context.getString(appNameRes);
    }
}
