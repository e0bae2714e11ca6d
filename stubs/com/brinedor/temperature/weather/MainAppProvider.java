package com.brinedor.temperature.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Stand-in for the main weather app (package com.brinedor.temperature.weather), a separate program.
 * It answers the widget's weather request on authority com.brinedor.temperature.weather.ipc from the
 * JSON file named by the system property mainapp.weather: "INTENT_KEY_DATA" (the weather),
 * "INTENT_KEY_CONFIG" (the unit) and, optionally, "KEY_LASTEST_WIDGET_BACKGROUND" (an image path).
 * No file: null, as a main app with no weather yet.
 */
public class MainAppProvider extends ContentProvider {

    private static final String KEY_BACKGROUND = "KEY_LASTEST_WIDGET_BACKGROUND";

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"com.weather.widget.realtimeweatherandforecastservice.REQUEST_WEATHER_DAT".equals(method)) {
            return null;
        }
        JsonObject json;
        try (Reader reader = new FileReader(System.getProperty("mainapp.weather", ""))) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            return null;
        }
        Gson gson = new Gson();
        Bundle answer = new Bundle();
        answer.putParcelable("INTENT_KEY_DATA", gson.fromJson(json.get("INTENT_KEY_DATA"), WeatherSetModel.class));
        answer.putSerializable("INTENT_KEY_CONFIG", gson.fromJson(json.get("INTENT_KEY_CONFIG"), WeatherConfig.class));
        if (json.has(KEY_BACKGROUND)) {
            answer.putString(KEY_BACKGROUND, json.get(KEY_BACKGROUND).getAsString());
        }
        return answer;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
