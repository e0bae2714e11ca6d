/*
 * Answers two device questions for the widget: whether the main app's package is installed,
 * checked through the package manager, and whether a network is connected.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ContextUtils {

    /**
     * Whether the main weather app is installed.
     */
    public static boolean isMainAppActivated(Context context) {
        try {
            // Only whether the lookup succeeds matters. The PackageInfo is discarded, and
            // NameNotFoundException means the package is absent.
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the device has a connected network.
     */
    public static boolean isRefreshAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as not allowed.
        return info != null && info.isConnected();
    }
}
