package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Writes usage events to the log. No analytics service is linked to this widget.
 */
public class EventTracker {

    public static void logEvent(String name) {
        Log.i("EventTracker", name);
    }
}
