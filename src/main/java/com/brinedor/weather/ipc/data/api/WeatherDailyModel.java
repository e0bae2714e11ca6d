/*
 * Holds the daily forecast as Gson fills it from the main app's JSON, with temperatures kept in
 * Celsius and one conversion formula that WeatherModel also uses.
 */
package com.brinedor.weather.ipc.data.api;

import java.util.List;

/**
 * The daily forecast, today first.
 */
public class WeatherDailyModel {
    private List<WeatherDailyInfo> weathers;

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * Package-private so WeatherModel can reuse it. For example, 12 °C gives 12 * 9 / 5 + 32 =
     * 53.6 °F; double arithmetic keeps the fraction.
     */
    static double toFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    /**
     * One day. Temperatures are Celsius, dt is epoch seconds.
     */
    public static class WeatherDailyInfo {
        private double tempMax;
        private double tempMin;
        private long dt;
        private int weatherIconID;

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            return toFahrenheit(tempMax);
        }

        public double getTempMinFah() {
            return toFahrenheit(tempMin);
        }

        public long getDt() {
            return dt;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
