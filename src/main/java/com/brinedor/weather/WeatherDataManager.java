package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.util.SharedPrefUtils;
import com.google.gson.Gson;

/**
 * Asks the main app for weather and keeps its last answer.
 */
public class WeatherDataManager {

    private static final String KEY_CACHED_WEATHER = "cached_weather";
    private static final Gson gson = new Gson();

    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The manager holds no state of its own: the answer is kept in the preferences and in App.
     */
    public static WeatherDataManager getInstance(Context context) {
        return new WeatherDataManager(context);
    }

    /**
     * Asks the main app; keeps and returns its weather, or returns null when it gives none.
     */
    public WeatherSetModel requestWeather() {
        Bundle answer;
        try {
            answer = context.getContentResolver().call(Uri.parse("content://com.brinedor.temperature.weather.ipc"),
                    "com.weather.widget.realtimeweatherandforecastservice.REQUEST_WEATHER_DAT", null, null);
        } catch (Exception e) {
            // No main app
            return null;
        }
        if (answer == null) {
            return null;
        }
        answer.setClassLoader(WeatherSetModel.class.getClassLoader());
        WeatherSetModel model = answer.getParcelable("INTENT_KEY_DATA");
        App.getInstance().setWeatherConfig((WeatherConfig) answer.getSerializable("INTENT_KEY_CONFIG"));
        String background = answer.getString("KEY_LASTEST_WIDGET_BACKGROUND");
        if (background != null) {
            SharedPrefUtils.putString(context, "KEY_LASTEST_WIDGET_BACKGROUND", background);
        }
        SharedPrefUtils.putString(context, KEY_CACHED_WEATHER, gson.toJson(model));
        return model;
    }

    /**
     * The last weather the main app gave, null before any.
     */
    public WeatherSetModel getCachedWeather() {
        return gson.fromJson(SharedPrefUtils.getString(context, KEY_CACHED_WEATHER, "null"), WeatherSetModel.class);
    }
}
