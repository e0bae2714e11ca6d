/*
 * Reacts to the main weather app's package being added or removed and passes that on to the widget
 * through WidgetProvider.sendBroadcastAction. On the first install it ever records, it sets a
 * persistent flag. If ContextUtils then reports the main app as activated, it also opens that app
 * and starts periodic refresh. On removal it only logs an event and tells the widget, which
 * switches back to the logo and the guarded click binding.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.ContextUtils;
import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.SharedPrefUtils;

/**
 * Broadcast receiver to handle installation and removal of the main weather app
 */

public class InstallationReceiver extends BroadcastReceiver {
    public InstallationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry the package name in their data URI. Without a URI there is
        // nothing to compare, so the broadcast is dropped.
        if (intent == null || intent.getData() == null) return;
        String action = intent.getAction();
        // For a data URI such as package:a.b.c, the scheme-specific part is a.b.c, which is the
        // bare package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    // The flag is stored in preferences and nothing in this receiver clears it.
                    // Only the first add ever seen is handled, so a reinstall after removal skips
                    // this block.
                    if (!SharedPrefUtils.getBoolean(context, "first_installed", false)) {
                        SharedPrefUtils.putBoolean(context, "first_installed", true);
                        EventTracker.logEvent("激活天气主app");
                        // Tell the widget that the main app has been installed
                        WidgetProvider.sendBroadcastAction(context, "com.weather.widget.realtimeweatherandforecast.INSTALLED_MAINAPP");
                        if (ContextUtils.isMainAppActivated(context)) {
                            PackageManager packageManager = context.getPackageManager();
                            // Any failure to start the main app is swallowed without logging, and
                            // periodic refresh below still starts.
                            try {
                                Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");

                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(launchIntent);
                            } catch (Exception e) {
                            }

                            PeriodicRefreshReceiver.startPeriodicRefresh(context);
                        }
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(packageName)) {
                    EventTracker.logEvent("移除主天气app");
                    // Tell the widget that the main app has been removed
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.realtimeweatherandforecast.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
