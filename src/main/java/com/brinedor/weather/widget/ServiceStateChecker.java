package com.brinedor.weather.widget;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * Tells whether the weather service may run.
 */
public class ServiceStateChecker {

    /**
     * False once WeatherClientService's component has been disabled in the package manager.
     */
    public static boolean isEnabled() {
        App app = App.getInstance();
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app,
                WeatherClientService.class)) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
}
