package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.temperature.weather.MainAppProvider;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric: the main app's stand-in installed, a widget placed, and the
 * service starts and broadcasts that the app makes run as the system would.
 */
public class Host {
    public static final String MAIN_APP = "com.brinedor.temperature.weather";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs the stand-in as the main app: its provider, and its package with a launcher activity.
     */
    public static void installMainApp() {
        Robolectric.setupContentProvider(MainAppProvider.class, MAIN_APP + ".ipc");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MAIN_APP;
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Places a widget; the system sends APPWIDGET_ENABLED (first widget) and APPWIDGET_UPDATE.
     */
    public static int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(WidgetProvider.class, R.layout.weather_widget);
    }

    /**
     * Delivers the pending broadcasts and runs each recorded service start, until none is left.
     */
    public static void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Robolectric.buildService(WeatherClientService.class, intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Draws the widget anew from the views that the system keeps for it, as a restarted host does.
     */
    public static void redraw(int widgetId) {
        shadowOf(AppWidgetManager.getInstance(app())).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
    }

    public static View view(int widgetId, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId).findViewById(viewId);
    }

    /**
     * The texts of the widget's visible views, in layout order.
     */
    public static List<String> shownTexts(int widgetId) {
        List<String> texts = new ArrayList<>();
        collect(shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
