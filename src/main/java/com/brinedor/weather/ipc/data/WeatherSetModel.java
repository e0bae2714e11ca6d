/*
 * Carries one answer of the main app across process boundaries. writeToParcel turns the whole
 * object into a single Gson JSON string, and CREATOR reads that string back into a new object, so
 * the three nested models need no Parcelable code of their own. WeatherDataManager reads it from
 * the answer Bundle, and WeatherClientService puts it back into its update broadcast.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.google.gson.Gson;

/**
 * One answer of the main app: the current weather, the hourly and the daily forecast.
 * Parcelled as its Gson JSON.
 */
public class WeatherSetModel implements Parcelable {
    private WeatherModel weatherModel;
    private WeatherHoursModel hoursModel;
    private WeatherDailyModel dailyModel;

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherHoursModel getHoursModel() {
        return hoursModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson reads the private fields by reflection, so any field added to these models travels
        // without changes here.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel source) {
            // Reads back exactly the one string written above.
            return new Gson().fromJson(source.readString(), WeatherSetModel.class);
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
