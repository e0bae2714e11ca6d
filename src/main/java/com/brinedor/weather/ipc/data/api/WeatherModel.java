/*
 * Gson fills one weather reading from the main app's JSON, and the hourly list reuses this type
 * for each hour. The Fahrenheit getter derives its value from the stored Celsius through
 * WeatherDailyModel's shared formula.
 */
package com.brinedor.weather.ipc.data.api;

/**
 * The weather of a place at one time. Temperatures are Celsius, dt is epoch seconds.
 */
public class WeatherModel {
    private String city;
    private String weatherDesc;
    private int weatherIconID;
    private double currentTemp;
    private long dt;
    private TimeZoneModel timeZoneModel;

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    /**
     * Computed on each call and never stored.
     */
    public double getCurrentTempFah() {
        return WeatherDailyModel.toFahrenheit(currentTemp);
    }

    public long getDt() {
        return dt;
    }

    public TimeZoneModel getTimeZoneModel() {
        return timeZoneModel;
    }
}
