/*
 * Drives the whole widget under Robolectric through Host. Each test installs the main app's
 * provider and package where it needs them, places a widget, and lets Host.run deliver broadcasts
 * and service starts. It then checks views, alarms, started activities and services. setUp points
 * the main app's answer at stubs/weather.json, and a few tests repoint that system property to
 * another file to get a changed or missing answer.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.SharedPrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * One test a job of the widget, then the rules those jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {
    /**
     * Prefix of the widget's own action strings; CLICK_SKIN below is built from it.
     */
    private static final String WIDGET = "com.weather.widget.realtimeweatherandforecast.";
    private static final String REQUEST = "com.weather.widget.realtimeweatherandforecastservice.REQUEST_WEATHER_DAT";
    /**
     * Texts in layout order for stubs/weather.json in Celsius: the refresh label, city,
     * description, a high/low pair, four hour and temperature pairs, then four days with their
     * highs and lows.
     */
    private static final List<String> SAMPLE_SHOWN = Arrays.asList("Refresh", "Tokyo", "Partly cloudy", "11°/3°",
            "1:00", "9°", "2:00", "10°", "3:00", "10°", "4:00", "9°",
            "Thu", "12°/4°", "Fri", "9°/2°", "Sat", "7°/0°", "Sun", "10°/1°");
    /**
     * What a placed widget shows before any weather arrives.
     */
    private static final List<String> NOTHING_SHOWN = Arrays.asList("No weather yet", "Refresh");

    @Before
    public void setUp() {
        // Runs before each test; tests that need another answer overwrite the property after this.
        System.setProperty("mainapp.weather", "stubs/weather.json");
    }

    /**
     * Common start: the main app is present, one widget is placed, and all broadcasts and service
     * starts are drained, so the widget already shows SAMPLE_SHOWN.
     */
    private static int shownWidget() {
        Host.installMainApp();
        int id = Host.placeWidget();
        Host.run();
        return id;
    }

    /**
     * Idling the main looper delivers the broadcast to its receivers. Unlike Host.run, it does not
     * run the services they start, so nextService can still inspect those starts.
     */
    private static void send(Intent intent) {
        Host.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicking sends whatever the widget attached to the view, and Host.run then runs any service
     * start that causes.
     */
    private static void click(int widgetId, int viewId) {
        Host.view(widgetId, viewId).performClick();
        Host.run();
    }

    private static int imageRes(int widgetId, int viewId) {
        // The resource id the image was loaded from, so icons can be compared with R.mipmap
        // values.
        return shadowOf(((ImageView) Host.view(widgetId, viewId)).getDrawable()).getCreatedFromResId();
    }

    private static BitmapDrawable background(int widgetId) {
        return (BitmapDrawable) ((ImageView) Host.view(widgetId, R.id.widget_background)).getDrawable();
    }

    /**
     * Pops the next recorded service start; null means nothing was started since the last pop.
     */
    private static String nextService() {
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        return intent == null ? null : intent.getAction();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Robolectric drops the package scheme of manifest filters, so this is addressed to the receiver.
     */
    private static Intent packageIntent(String action) {
        return new Intent(action, Uri.parse("package:" + Host.MAIN_APP))
                .setComponent(new ComponentName(Host.app(), InstallationReceiver.class));
    }

    @Test
    public void placingWidget_requestsWeatherAndSetsHalfHourAlarm() {
        // The main app is not installed here, yet the request is still started.
        Host.placeWidget();
        assertEquals(REQUEST, nextService());
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 1800000 ms is 30 × 60 × 1000, one alarm every half hour, and the alarm's intent carries
        // the periodic action.
        assertEquals(1800000L, alarm.getIntervalMs());
        assertEquals(PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void alarmTick_showsMainAppWeather() {
        Host.installMainApp();
        int id = Host.placeWidget();
        // Drops the starts made by placing the widget, so the weather that follows can only come
        // from the alarm.
        shadowOf(Host.app()).clearStartedServices();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        Host.run();
        // Rebuilds the views from what the system keeps, showing that the update reached the
        // stored widget views.
        Host.redraw(id);
        assertEquals(SAMPLE_SHOWN, Host.shownTexts(id));
        // The temperature view holds a bitmap rather than text, so its value never appears among
        // the shown texts.
        assertTrue(((ImageView) Host.view(id, R.id.temp)).getDrawable() instanceof BitmapDrawable);
        // The expected width of the stored background once scaled, the same value the skin test
        // checks.
        assertEquals(8, background(id).getBitmap().getWidth());
    }

    @Test
    public void refreshButton_showsSpinnerThenButtonAfterFiveSeconds() throws InterruptedException {
        int id = shownWidget();
        click(id, R.id.iv_refresh);
        assertEquals(View.VISIBLE, Host.view(id, R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, Host.view(id, R.id.iv_refresh).getVisibility());
        // Waits in real time past the five seconds named by the test, with half a second to spare,
        // before redrawing.
        Thread.sleep(5500);
        Host.redraw(id);
        assertEquals(View.VISIBLE, Host.view(id, R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, Host.view(id, R.id.progress).getVisibility());
        // Bringing the button back keeps every weather text.
        assertEquals(SAMPLE_SHOWN, Host.shownTexts(id));
    }

    @Test
    public void bodyAndCorner_openMainApp_cornerFollowsActivation() {
        int id = shownWidget();
        Host.redraw(id);
        // While the main app is installed, the corner shows the settings icon.
        assertEquals(R.mipmap.icon_settings, imageRes(id, R.id.iv_setting));
        click(id, R.id.relativeLayout);
        assertEquals(Host.MAIN_APP, shadowOf(Host.app()).getNextStartedActivity().getComponent().getPackageName());
        click(id, R.id.iv_setting);
        assertEquals(Host.MAIN_APP, shadowOf(Host.app()).getNextStartedActivity().getComponent().getPackageName());

        // Deletes the package without a removal broadcast, so only the following weather request
        // can switch the corner to the logo.
        shadowOf(Host.app().getPackageManager()).deletePackage(Host.MAIN_APP);
        WeatherClientService.start(Host.app(), REQUEST);
        Host.run();
        assertEquals(R.mipmap.weather_logo, imageRes(id, R.id.iv_setting));
    }

    @Test
    public void newSkin_drawsStoredBackgroundAtHalfSizeKeepingTheWeather_emptyPathKeepsIt() {
        int id = shownWidget();
        // Kept so that assertSame can show an empty path leaves the very same drawable in place.
        BitmapDrawable drawn = background(id);
        SharedPrefUtils.putString(Host.app(), "KEY_LASTEST_WIDGET_BACKGROUND", "");
        send(new Intent(WIDGET + "CLICK_SKIN"));
        assertSame(drawn, background(id));

        // A real image path under the working directory; this time the skin change draws it.
        SharedPrefUtils.putString(Host.app(), "KEY_LASTEST_WIDGET_BACKGROUND", "stubs/background.png");
        send(new Intent(WIDGET + "CLICK_SKIN"));
        Host.redraw(id);
        assertEquals(8, background(id).getBitmap().getWidth());
        // The new background leaves the weather texts in place.
        assertEquals(SAMPLE_SHOWN, Host.shownTexts(id));
    }

    @Test
    public void mainAppInstalled_showsSettingsOpensItAndRefreshes_onlyTheFirstTime() {
        // Placed without the main app, so the widget starts empty.
        int id = Host.placeWidget();
        Host.run();
        Host.installMainApp();
        // Sent after the package exists, as the system would after an install.
        send(packageIntent(Intent.ACTION_PACKAGE_ADDED));
        Host.redraw(id);
        assertEquals(R.mipmap.icon_settings, imageRes(id, R.id.iv_setting));
        // The first install opens the main app and shows the settings icon.
        assertEquals(Host.MAIN_APP, shadowOf(Host.app()).getNextStartedActivity().getComponent().getPackageName());
        // Runs the request that the install started, which fills the widget.
        Host.run();
        assertEquals(SAMPLE_SHOWN, Host.shownTexts(id));

        // A second install broadcast for the same package starts neither the app nor a request.
        send(packageIntent(Intent.ACTION_PACKAGE_ADDED));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertNull(nextService());
    }

    @Test
    public void mainAppRemoved_showsLogoWithGuardedClick() {
        int id = shownWidget();
        // Deleted before the removal broadcast, so any activation check sees the package gone.
        shadowOf(Host.app().getPackageManager()).deletePackage(Host.MAIN_APP);
        send(packageIntent(Intent.ACTION_PACKAGE_REMOVED));
        Host.redraw(id);
        assertEquals(R.mipmap.weather_logo, imageRes(id, R.id.iv_setting));
        assertEquals(SAMPLE_SHOWN, Host.shownTexts(id));
        click(id, R.id.iv_setting);
        // With the main app gone, the corner click starts no activity.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void periodicBroadcast_requestsWeather_onlyWhenBothGatesPass() {
        // With the default connectivity and the service enabled, the periodic broadcast starts a
        // request.
        send(new Intent(PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM));
        assertEquals(REQUEST, nextService());

        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored before the second gate is tested.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, isRefreshAllowed returns false, and no request is started.
        shadowOf(cm).setActiveNetworkInfo(null);
        send(new Intent(PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM));
        assertNull(nextService());

        // The network is back, so only the disabled component, which ServiceStateChecker.isEnabled
        // reports as false, blocks the request.
        shadowOf(cm).setActiveNetworkInfo(network);
        Host.app().getPackageManager().setComponentEnabledSetting(new ComponentName(Host.app(), WeatherClientService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        send(new Intent(PeriodicRefreshReceiver.ACTION_PERIODIC_ALARM));
        assertNull(nextService());
    }

    @Test
    public void screenOn_refreshesAtMostEveryTenMinutes() {
        Host.installMainApp();
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(REQUEST, nextService());
        // A second screen-on right away is throttled.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(nextService());

        // Backdates the stored screen-on time by 600000 ms, which is 10 × 60 × 1000, so the last
        // refresh is exactly ten minutes old and a new one is allowed.
        SharedPrefUtils.putLong(Host.app(), "screen_on", System.currentTimeMillis() - 600000L);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(REQUEST, nextService());
    }

    @Test
    public void screenOn_withoutMainApp_showsSpinner() {
        int id = Host.placeWidget();
        Host.run();
        // Without the main app, screen-on still turns the spinner on.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(View.VISIBLE, Host.view(id, R.id.progress).getVisibility());
    }

    @Test
    public void lastWidgetRemoved_stopsServiceAndCancelsAlarm() {
        Host.placeWidget();
        // Addressed to the provider, as the system sends it when the last widget goes.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(Host.app(), WidgetProvider.class)));
        // The one alarm set by placing the widget must be cancelled, and the service stopped.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(WeatherClientService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void fahrenheit_convertsAndTruncatesEveryTemperature() throws Exception {
        Path json = Files.createTempFile("weather", ".json");
        // Copies the stub with temperatureUnit switched from 0 to 1, so WeatherConfig reports
        // Fahrenheit. The replace only matches this exact spacing in the stub.
        Files.writeString(json, Files.readString(Path.of("stubs/weather.json")).replace("\"temperatureUnit\": 0", "\"temperatureUnit\": 1"));
        System.setProperty("mainapp.weather", json.toString());
        List<String> shown = Host.shownTexts(shownWidget());
        // Index 3 is the high/low pair after the refresh label, city and description. Converted
        // values are truncated, not rounded: 53.6 °F would show as 53°.
        assertEquals(Arrays.asList("53°/37°", "1:00", "48°"), shown.subList(3, 6));
        // Indices 16 and 17 are the third day and its pair.
        assertEquals(Arrays.asList("Sat", "45°/30°"), shown.subList(16, 18));
    }

    @Test
    public void unknownIconIds_fallBackToClear() {
        WidgetProvider provider = new WidgetProvider();
        // 19 maps to rain, while 0 and 20 are not matched and fall back to clear.
        assertEquals(R.mipmap.rain, provider.getWeatherIcon(19));
        assertEquals(R.mipmap.clear, provider.getWeatherIcon(0));
        assertEquals(R.mipmap.clear, provider.getWeatherIcon(20));
    }

    @Test
    public void noMainAppOrNoAnswer_changesNothing() {
        int id = Host.placeWidget();
        Host.run();
        // Without the main app, the widget stays empty.
        assertEquals(NOTHING_SHOWN, Host.shownTexts(id));

        // Points the answer at a file that does not exist, so even the installed main app yields
        // no weather and the widget stays empty.
        System.setProperty("mainapp.weather", "stubs/missing.json");
        Host.installMainApp();
        WeatherClientService.start(Host.app(), REQUEST);
        Host.run();
        assertEquals(NOTHING_SHOWN, Host.shownTexts(id));
    }

    @Test
    public void update_drawsCachedWeatherWithoutAnAnswer() {
        // The first widget's answer is cached in the preferences through WeatherDataManager.
        shownWidget();
        System.setProperty("mainapp.weather", "stubs/missing.json");
        // This placement gets no answer, so its texts come from the cached weather.
        int second = Host.placeWidget();
        assertEquals(SAMPLE_SHOWN, Host.shownTexts(second));
    }
}
