package com.brinedor.weather.ipc.data.api;

/**
 * The time zone of a place, such as "Europe/Paris".
 */
public class TimeZoneModel {
    private String zoneId;

    public String getZoneId() {
        return zoneId;
    }
}
