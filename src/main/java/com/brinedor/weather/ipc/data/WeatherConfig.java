package com.brinedor.weather.ipc.data;

import java.io.Serializable;

/**
 * The main app's display settings.
 */
public class WeatherConfig implements Serializable {
    /**
     * 0 is Celsius, any other value Fahrenheit.
     */
    private int temperatureUnit;

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
