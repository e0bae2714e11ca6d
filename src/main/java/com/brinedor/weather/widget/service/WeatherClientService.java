/*
 * Runs the widget's work as a started service. Callers use start with an action string, and
 * onStartCommand then does one of three things: it fetches weather through WeatherDataManager and
 * broadcasts it, it forwards a refresh click to WidgetProvider, or it opens the main app. Nothing
 * binds to it, and it never asks the system to restart it.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;

/**
 * Asks the main app for weather and hands the widget's clicks on.
 */
public class WeatherClientService extends Service {

    public static void start(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // A restart with no intent, or an intent without an action, does nothing.
        if (action == null) return START_NOT_STICKY;
        switch (action) {
            case "com.weather.widget.realtimeweatherandforecastservice.REQUEST_WEATHER_DAT":
            case PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM:
                // requestWeather also stores the answer in the preferences and the config in App
                // before returning it.
                WeatherSetModel model = WeatherDataManager.getInstance(this).requestWeather();
                // When the main app is missing or gives no answer, no broadcast goes out, so the
                // widget keeps what it showed before.
                if (model != null) {
                    sendBroadcast(new Intent("com.weather.widget.realtimeweatherandforecast.ACTION_UPDATE_WEATHER")
                            .putExtra("INTENT_KEY_DATA", model));
                }
                break;
            case "com.weather.widget.realtimeweatherandforecast.CLICK_REFRESH":
                WidgetProvider.sendBroadcastAction(this, action);
                break;
            case "com.weather.widget.realtimeweatherandforecast.CLICK_WIDGET":
            case "com.weather.widget.realtimeweatherandforecast.CLICK_SETTING":
                new WidgetProvider().launchMainApp(this);
                break;
        }
        return START_NOT_STICKY;
    }
}
