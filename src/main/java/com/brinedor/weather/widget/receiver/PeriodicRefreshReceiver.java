/*
 * Schedules and cancels the repeating weather refresh, and turns the alarm action into a data
 * request when it reaches this receiver. startPeriodicRefresh starts WeatherClientService at once
 * with the weather data request, then registers an inexact repeating wake-up alarm.
 * stopPeriodicRefresh cancels that alarm. The alarm's PendingIntent targets WeatherClientService
 * with ACTION_PERIODIC_ALARM, so the scheduled alarm is delivered to that service, not to
 * onReceive here. Both starting and receiving are skipped while ServiceStateChecker.isEnabled is
 * false.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.ServiceStateChecker;
import com.brinedor.weather.widget.util.ContextUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * Broadcast receiver to handle periodic refresh intent from
 * {@link AlarmManager}
 */

public class PeriodicRefreshReceiver extends BroadcastReceiver {
    public static final long INTERVAL_LONG_MILLIS = 1000000L;
    public static final int ONE_SECOND_MILLIS = 1000;
    public static final int ONE_MINUTE_MILLIS = 60000;
    public static final int ONE_HOUR_MILLIS = 3600000;
    public static final String ACTION_PERIODIC_ALARM = "com.weather.widget.realtimeweatherandforecast.receiver.action.widget.PERIODIC_ALARM";

    public PeriodicRefreshReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Two gates run before the action is read: ServiceStateChecker.isEnabled and
        // ContextUtils.isRefreshAllowed. If either one is false, the broadcast is dropped.
        if (!ServiceStateChecker.isEnabled()) {
            return;
        }

        if (!ContextUtils.isRefreshAllowed(context)) {
            return;
        }

        if (intent != null) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case ACTION_PERIODIC_ALARM:
                    // Got periodic refresh event raised by AlarmManager
                    WeatherClientService.start(context, "com.weather.widget.realtimeweatherandforecastservice.REQUEST_WEATHER_DAT");
                    break;
            }
        }
    }

    /**
     * Register periodic refresh
     */
    public static void startPeriodicRefresh(Context context) {
        if (!ServiceStateChecker.isEnabled()) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Trigger immediate
        WeatherClientService.start(context, "com.weather.widget.realtimeweatherandforecastservice.REQUEST_WEATHER_DAT");
        // Trigger periodic refresh
        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction(ACTION_PERIODIC_ALARM);
        // Request code 0, this component and this action together identify the PendingIntent.
        // stopPeriodicRefresh must build the same combination to reach the registered alarm.
        PendingIntent pi = PendingIntent.getService(context, 0, refreshIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        // Cancel alarms in case multiple ones are registered
        alarmManager.cancel(pi);
        // The first trigger comes 1800000 ms (30 minutes) after now, then roughly every 30
        // minutes. The elapsed-time clock keeps counting through sleep and ignores wall-clock
        // changes. Because the alarm is inexact, the system may shift it to batch it with others.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                .elapsedRealtime() + 1800000L, 1800000L, pi);
    }

    /**
     * This does not check ServiceStateChecker, so the alarm is cancelled even while the feature is
     * disabled.
     */
    public static void stopPeriodicRefresh(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction(ACTION_PERIODIC_ALARM);
        PendingIntent pi = PendingIntent.getService(context, 0, refreshIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pi);
    }
}
