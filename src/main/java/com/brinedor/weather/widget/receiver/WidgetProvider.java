/*
 * Draws the weather widget from a WeatherSetModel and reacts to the app's own broadcasts for data
 * updates, refresh, background changes and the main app being installed or removed. renderWeather
 * first resets every instance with a bare full update. It then pushes the background and the click
 * bindings as separate partial updates, and pushes the text, icons and hourly and daily rows last.
 * Lifecycle callbacks tie the widget to PeriodicRefreshReceiver: placing or updating an instance
 * starts the alarm and an immediate fetch, and removing the last one stops the service and the
 * alarm. Clicks are PendingIntents for WeatherClientService, chosen by whether ContextUtils
 * reports the main app as activated.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherHoursModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.ContextUtils;
import com.brinedor.weather.widget.util.DateUtils;
import com.brinedor.weather.widget.util.EventTracker;
import com.brinedor.weather.widget.util.FontUtils;
import com.brinedor.weather.widget.util.SharedPrefUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every update here targets all the ids of the provider's ComponentName, so all placed instances
 * get the same views.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Holds the last background string read from preferences. Only refreshBackground writes and
     * reads it.
     */
    private String latestBackground;

    /**
     * Set by renderWeather once a WeatherModel exists, after which onUpdate skips loading the
     * cache. The flag lives on this object only and is not persisted.
     */
    private boolean dataRendered = false;

    /**
     * Sends a broadcast carrying only the action, limited to this app's package so that it reaches
     * this provider's onReceive. Failures are printed and ignored.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            Intent in = new Intent();
            in.setAction(action);
            in.setPackage(context.getPackageName());
            context.sendBroadcast(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onEnabled and onDisabled.
        // The switch below matches only this app's own action strings, so those broadcasts match
        // no case here.
        super.onReceive(context, intent);

        switch (intent.getAction()) {
            case "com.weather.widget.realtimeweatherandforecast.ACTION_UPDATE_WEATHER":
                // A missing or null extra ends at renderWeather's null check, which leaves the
                // widget as it was.
                WeatherSetModel model = intent.getParcelableExtra("INTENT_KEY_DATA");
                renderWeather(context, -1, model);
                break;
            // showRefreshing also calls startPeriodicRefresh, so this path both shows the spinner
            // and requests data at once.
            case "com.weather.widget.realtimeweatherandforecast.CLICK_REFRESH":// 刷新天气
                EventTracker.logEvent("点击刷新按钮");
                // 显示刷新
                showRefreshing(context);
                break;

            // Re-reads the stored background and pushes only that; the weather data is not
            // re-rendered.
            case "com.weather.widget.realtimeweatherandforecast.CLICK_SKIN":// 刷新天气背景
                refreshBackground(context);
                break;
            // The corner icon becomes the settings icon with a CLICK_SETTING intent, and the body
            // gets the CLICK_WIDGET intent. This is the same pair bindControls picks for an
            // activated main app.
            case "com.weather.widget.realtimeweatherandforecast.INSTALLED_MAINAPP":
                // Main app installed: show the settings icon
                setupSettingIcon(context);
                bindWidgetClick(context);
                break;
            // Restores the logo and the guarded body binding, the pair bindControls picks when the
            // main app is not activated.
            case "com.weather.widget.realtimeweatherandforecast.REMOVE_MAINAPP":
                EventTracker.logEvent("移除主天气app");
                // Main app removed: show the main app logo
                setupLogoClick(context);
                bindWidgetClickSafely(context);
                break;
        }
    }

    /**
     * 刷新天气背景
     */
    private void refreshBackground(Context context) {
        latestBackground = SharedPrefUtils.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // A stored value of null or "" means there is nothing to show, so nothing is pushed and
        // the widget keeps its current background.
        if (null != latestBackground && !latestBackground.equals("")) {
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            // Pushed as its own partial update, merged into the views the widget already has.
            remoteView.setImageViewBitmap(R.id.widget_background, BitmapUtils.scaleBitmap(BitmapUtils.decodeBitmap(latestBackground), 2));
            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteView);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // 启动定时任务和请求服务
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
        // startPeriodicRefresh runs on every onUpdate, so each system update re-registers the
        // alarm and requests fresh data. The cache is drawn only if nothing has been rendered yet.
        // A null cache leaves the widget unchanged until data arrives.
        if (!dataRendered) {
            // 尝试加载数据 cache
            WeatherDataManager manager = WeatherDataManager.getInstance(context);
            WeatherSetModel weatherSetModel = manager.getCachedWeather();
            if (weatherSetModel != null) {
                renderWeather(context, 0, weatherSetModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The system calls this when the first instance of this provider is placed; later
        // instances only trigger onUpdate.
        EventTracker.logEvent("添加桌面小部件");
        // Widget has been added, launch periodic refresh
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventTracker.logEvent("移除桌面小部件");
        // Widget removed
        WeatherClientService.stop(context);
        // The system calls this when the last instance is removed. The service is stopped and the
        // alarm cancelled before super, so no further refresh is scheduled for a widget that is no
        // longer shown.
        PeriodicRefreshReceiver.stopPeriodicRefresh(context);

        super.onDisabled(context);
    }

    /**
     * Hides the refresh button and shows the progress view, then calls startPeriodicRefresh. A
     * one-shot Timer reverses both after 5000 ms whether or not data has arrived. A render in
     * between does not cancel that timer.
     */
    private void showRefreshing(final Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName cn = new ComponentName(context, WidgetProvider.class);
        rv.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        rv.setViewVisibility(R.id.progress, View.VISIBLE);

        PeriodicRefreshReceiver.startPeriodicRefresh(context);
        // Restore the refresh button after 5 seconds
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName cn = new ComponentName(context, WidgetProvider.class);
                rv.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                rv.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), rv);
                timer.cancel();
            }
        };
        // Each call creates a new Timer that runs one task and then ends its thread.
        timer.schedule(task, 5000);
        // Pushing the spinner state after scheduling is harmless, since the restore runs 5 seconds
        // later.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), rv);
    }

    /**
     * Returns without change on a null model or a null WeatherModel. dataRendered is set as soon
     * as a WeatherModel exists, even if the config check below then draws nothing.
     */
    public void renderWeather(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {
        if (weatherSetModel == null) {
            return;
        }

        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (weatherModel == null) {
            return;
        }

        dataRendered = true;
        // The config's temperature unit picks the getters used everywhere below. A unit of 0 uses
        // getCurrentTemp, getTempMax and getTempMin; any other value uses their Fah counterparts.
        WeatherConfig wc = App.getInstance().getWeatherConfig();
        if (wc != null) {
            ComponentName cn = new ComponentName(context, WidgetProvider.class);
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            // A full update of the bare layout first, so that the partial updates of this render,
            // rv's last, are merged into fresh views and not piled onto the older ones.
            AppWidgetManager.getInstance(context).updateAppWidget(cn, new RemoteViews(context.getPackageName(), R.layout.weather_widget));
            rv.setViewVisibility(R.id.icon_weather, View.VISIBLE);
            rv.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
            // Visibility is set on rv for each data view, because the full update above returned
            // every view to what the layout declares.
            rv.setViewVisibility(R.id.loading_error, View.GONE);
            rv.setTextViewText(R.id.city, weatherModel.getCity());
            rv.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());
            // Pushes the background as a partial update before rv is pushed at the end of this method.
            refreshBackground(context);
            // Pixel size for the temperature text, read from a dimension resource so it follows
            // screen density.
            int sp = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);

            rv.setImageViewResource(R.id.icon_weather, getWeatherIcon(weatherModel.getWeatherIconID()));

            // The temperature is drawn into a bitmap with the FontUtils typeface at that size. The
            // (int) cast truncates toward zero, so 21.7 shows as 21° and -3.6 as -3°.
            if (wc.getTemperatureUnit() == 0) {
                rv.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context,
                        String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), FontUtils.getTypeface(), sp, Color.WHITE));
            } else {
                rv.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context,
                        String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), FontUtils.getTypeface(), sp, Color.WHITE));
            }

            // Besides binding the refresh button on rv, this pushes its own partial updates for the
            // corner icon and body click.
            bindControls(context, rv);

            // 逐小时天气
            renderHourly(rv, weatherSetModel, context, wc);

            WeatherDailyModel dailyModel = weatherSetModel.getDailyModel();
            if (dailyModel != null && dailyModel.getWeathers() != null) {

                List<WeatherDailyModel.WeatherDailyInfo> list;
                //显示5天
                if (dailyModel.getWeathers().size() > 5) {
                    list = dailyModel.getWeathers().subList(0, 5);
                } else {
                    list = dailyModel.getWeathers();
                }

                // removeAllViews is recorded before the addView actions, so the container ends up
                // holding only this render's rows.
                rv.removeAllViews(R.id.ll_week);
                for (int i = 0; i < list.size(); i++) {
                    WeatherDailyModel.WeatherDailyInfo item = list.get(i);
                    if (i == 0) {
                        if (wc.getTemperatureUnit() == 0) {
                            // The same pattern serves both units. For example, a max of 25.4 and a
                            // min of 12.9 show as 25°/12°.
                            rv.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d%s/%d%s", (int) item
                                            .getTempMax(),
                                    "°", (int) item.getTempMin(), "°"));
                        } else {
                            rv.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d%s/%d%s", (int) item
                                            .getTempMaxFah(),
                                    "°", (int) item.getTempMinFah(), "°"));
                        }


                    } else {
                        RemoteViews childRemoteView = new RemoteViews(context.getPackageName(), R.layout.item);
                        if (wc.getTemperatureUnit() == 0) {
                            childRemoteView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d%s/%d%s", (int) item
                                            .getTempMax(),
                                    "°", (int) item.getTempMin(), "°"));
                        } else {
                            childRemoteView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d%s/%d%s", (int) item
                                            .getTempMaxFah(),
                                    "°", (int) item.getTempMinFah(), "°"));
                        }
                        // The row label comes from the day's timestamp through
                        // DateUtils.formatDay, and the icon uses the same id mapping as the
                        // current weather.
                        childRemoteView.setTextViewText(R.id.item_week, DateUtils.formatDay(item.getDt()));
                        childRemoteView.setImageViewResource(R.id.item_weather, getWeatherIcon(item.getWeatherIconID()));
                        rv.addView(R.id.ll_week, childRemoteView);
                    }
                }
            }
            // This last push carries the city, description, icon, temperature, refresh click and
            // both row lists. It lands on top of the background and click updates pushed earlier.
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(cn), rv);
        }
    }

    /**
     * Fills the hourly strip with at most the first four entries, one row each; fewer entries give
     * fewer rows. A null model or list skips the strip entirely, including the clearing.
     */
    private void renderHourly(RemoteViews rv, WeatherSetModel weatherSetModel, Context context, WeatherConfig wc) {
        WeatherHoursModel hoursModel = weatherSetModel.getHoursModel();
        if (hoursModel != null && hoursModel.getHourWeatherList() != null) {

            List<WeatherModel> hourWeatherList;
            if (hoursModel.getHourWeatherList().size() > 4) {
                hourWeatherList = hoursModel.getHourWeatherList().subList(0, 4);
            } else {
                hourWeatherList = hoursModel.getHourWeatherList();
            }

            rv.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < hourWeatherList.size(); i++) {
                WeatherModel item = hourWeatherList.get(i);
                RemoteViews childRemoteView = new RemoteViews(context.getPackageName(), R.layout.hourly_item);
                if (wc.getTemperatureUnit() == 0) {
                    childRemoteView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d%s", (int) item.getCurrentTemp(), "°"));
                } else {
                    childRemoteView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d%s", (int) item.getCurrentTempFah(), "°"));
                }
                // The pattern follows the 12-hour setting as DateUtils reports it. For example,
                // 15:05 shows as 3:05 in 12-hour mode and as 15:05 otherwise, in the entry's own
                // time zone model.
                String formatStr = DateUtils.is12HourFormat() ? "h:mm" : "HH:mm";
                childRemoteView.setTextViewText(R.id.item_week, DateUtils.formatTime(item.getDt(), formatStr, item.getTimeZoneModel()));
                childRemoteView.setImageViewResource(R.id.item_weather, getWeatherIcon(item.getWeatherIconID()));
                rv.addView(R.id.linearLayout, childRemoteView);
            }
        }
    }

    /**
     * Maps the ids 1 to 19 to drawables, with several sharing one: 6 and 7 share an icon, as do 8
     * and 9, 11 to 14 and 19, and 15, 17 and 18. Zero, negative ids and any id above 19 fall
     * through to the default icon.
     */
    public int getWeatherIcon(int weatherIconID) {
        switch (weatherIconID) {
            case 1:
                return R.mipmap.nt_clear;
            case 2:
                return R.mipmap.fewclouds;
            case 3:
                return R.mipmap.nt_fewclouds;
            case 4:
                return R.mipmap.scatteredclouds;
            case 5:
                return R.mipmap.nt_scatteredclouds;
            case 6:
                return R.mipmap.brokenclouds;
            case 7:
                return R.mipmap.brokenclouds;
            case 8:
                return R.mipmap.fog;
            case 9:
                return R.mipmap.fog;
            case 10:
                return R.mipmap.hazy;
            case 11:
                return R.mipmap.rain;
            case 12:
                return R.mipmap.rain;
            case 13:
                return R.mipmap.rain;
            case 14:
                return R.mipmap.rain;
            case 15:
                return R.mipmap.snow;
            case 16:
                return R.mipmap.tstorms;
            case 17:
                return R.mipmap.snow;
            case 18:
                return R.mipmap.snow;
            case 19:
                return R.mipmap.rain;
            default:
                return R.mipmap.clear;
        }
    }


    /**
     * Opens the main app's launcher activity in a new task and brings an existing instance to the
     * top. Any failure, such as the package having no launch intent, is printed and ignored.
     */
    public void launchMainApp(Context context) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the logo in the corner slot and binds it to a CLICK_WIDGET service intent. If building
     * the PendingIntent throws, the icon is still pushed, just without a click.
     */
    public void setupLogoClick(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // 显示天气主app logo
        updateViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        try {
            // Every service intent in this class uses request code 0. They differ by action, so
            // each action keeps its own PendingIntent, and bindWidgetClick builds this very same
            // one.
            PendingIntent clickPendingIntent = PendingIntent.getService(context, 0, new Intent
                    (context, WeatherClientService.class).setAction(
                    "com.weather.widget.realtimeweatherandforecast.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.iv_setting, clickPendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), updateViews);

    }

    /**
     * The corner slot shows the settings icon, and a tap sends CLICK_SETTING to
     * WeatherClientService. Nothing is caught here, so an exception propagates and no update is
     * pushed.
     */
    public void setupSettingIcon(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // 显示设置图标
        updateViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);

        PendingIntent clickPendingIntent = PendingIntent.getService(context, 0, new Intent
                (context, WeatherClientService.class).setAction(
                "com.weather.widget.realtimeweatherandforecast.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.iv_setting, clickPendingIntent);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), updateViews);

    }

    /**
     * Binds the body area to CLICK_WIDGET, like bindWidgetClick. If building the PendingIntent
     * fails, the failure is printed and an update with no click binding is still pushed.
     */
    public void bindWidgetClickSafely(Context context) {

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);


        try {
            PendingIntent clickPendingIntent = PendingIntent.getService(context, 0, new Intent
                    (context, WeatherClientService.class).setAction(
                    "com.weather.widget.realtimeweatherandforecast.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.relativeLayout, clickPendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), updateViews);
    }


    /**
     * Same binding without the try block. An exception here propagates to the caller before any
     * update is pushed.
     */
    public void bindWidgetClick(Context context) {

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);


        PendingIntent clickPendingIntent = PendingIntent.getService(context, 0, new Intent
                (context, WeatherClientService.class).setAction(
                "com.weather.widget.realtimeweatherandforecast.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.relativeLayout, clickPendingIntent);

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), updateViews);
    }

    /**
     * 事件等控制绑定
     */
    private void bindControls(final Context context, final RemoteViews remoteView) {
        // 根据有没有激活天气主app 判断是否显示 主天气app logo
        if (!ContextUtils.isMainAppActivated(context)) {
            // Not activated gives the logo and the guarded body binding; activated gives the
            // settings icon and the plain one. Each helper pushes its own partial update at once,
            // ahead of rv.
            setupLogoClick(context);
        } else {
            // 激活天气app 显示 settings
            setupSettingIcon(context);
        }
        // 根据有没有激活天气主app 绑定天气区域点击
        if (!ContextUtils.isMainAppActivated(context)) {
            bindWidgetClickSafely(context);
        } else {
            bindWidgetClick(context);
        }

        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.realtimeweatherandforecast.CLICK_REFRESH");
        PendingIntent clickPI = PendingIntent.getService(context, 0, refreshIntent, PendingIntent
                .FLAG_UPDATE_CURRENT);
        // The refresh click is set on the caller's rv, so it takes effect only when renderWeather
        // pushes rv. The tap goes to WeatherClientService, not to this provider's onReceive.
        remoteView.setOnClickPendingIntent(R.id.iv_refresh, clickPI);
    }

}
