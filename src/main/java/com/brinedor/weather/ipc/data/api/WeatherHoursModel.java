/*
 * Holds the hourly forecast as a list of WeatherModel entries that Gson fills from the main app's
 * JSON.
 */
package com.brinedor.weather.ipc.data.api;

import java.util.List;

/**
 * The hourly forecast, earliest first.
 */
public class WeatherHoursModel {
    private List<WeatherModel> hourWeatherList;

    public List<WeatherModel> getHourWeatherList() {
        return hourWeatherList;
    }
}
