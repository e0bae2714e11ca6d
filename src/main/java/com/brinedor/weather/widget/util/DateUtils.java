package com.brinedor.weather.widget.util;

import com.brinedor.weather.ipc.data.api.TimeZoneModel;
import com.brinedor.weather.widget.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats epoch seconds for the widget.
 */
public class DateUtils {

    /**
     * Short weekday name, such as "Mon".
     */
    public static String formatDay(long dt) {
        return new SimpleDateFormat("EEE", Locale.getDefault()).format(new Date(dt * 1000));
    }

    /**
     * Whether the device's clock is set to 12 hours.
     */
    public static boolean is12HourFormat() {
        return !android.text.format.DateFormat.is24HourFormat(App.getInstance());
    }

    /**
     * dt formatted with the pattern in the given time zone.
     */
    public static String formatTime(long dt, String pattern, TimeZoneModel timeZoneModel) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZoneModel.getZoneId()));
        return format.format(new Date(dt * 1000));
    }
}
