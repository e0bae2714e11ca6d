/*
 * Refreshes weather when the screen turns on, at most once per MIN_REFRESH_INTERVAL_MILLIS, using
 * the time of the last accepted screen-on stored in shared preferences. Screen-off is received but
 * does nothing.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.ContextUtils;
import com.brinedor.weather.widget.util.SharedPrefUtils;

/**
 * Broadcast receiver to handle screen on action from system and refresh weather
 */

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";
    private static final long MIN_REFRESH_INTERVAL_MILLIS = 600000L;

    public ScreenListenerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                break;
        }
    }

    private void refreshOnScreenOn(Context context) {
        long lastUpdatedTime = SharedPrefUtils.getLong(context, "screen_on", 0L);
        long now = System.currentTimeMillis();
        long duration = now - lastUpdatedTime;
        // With the default stored value 0, the first screen-on always passes. A screen-on 300000
        // ms (5 minutes) after the last accepted one is below the 600000 ms limit and is ignored.
        // A wall clock set backwards gives a negative duration, which also blocks refresh until
        // time catches up.
        if (duration >= MIN_REFRESH_INTERVAL_MILLIS) {
            // The timestamp is saved before refreshing, so the next 10-minute window starts even
            // if the refresh does nothing.
            SharedPrefUtils.putLong(context, "screen_on", now);
            // Activated takes the direct path. Otherwise the broadcast reaches
            // WidgetProvider.showRefreshing, which shows the spinner for 5 seconds and also calls
            // startPeriodicRefresh.
            if (ContextUtils.isMainAppActivated(context)) {
                PeriodicRefreshReceiver.startPeriodicRefresh(context);
            } else {
                WidgetProvider.sendBroadcastAction(context, "com.weather.widget.realtimeweatherandforecast.CLICK_REFRESH");
            }
        }
    }
}
