/*
 * Robolectric tests of the widget on its own. They cover weather arriving by broadcast, the
 * refresh and skin buttons, package install and removal, the periodic alarm and screen-on
 * refreshes. They also cover teardown when the last widget goes and the foreground service with
 * its binding to the main app. Each test places or rebuilds a widget through the Host stub and
 * drives it with broadcasts or clicks. host.run then delivers the resulting work before the test
 * checks the drawn views, started actions, activities and alarms.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.stubs.Host;
import com.brinedor.weather.widget.activity.HomeScreenActivity;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.ForegroundService;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the widget does without the main app, through the classes as the manifest joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    static final String PREFIX = "com.weather.widget.DailyWeatherReportWidget";
    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();

    /**
     * Today 20.9°/-0.6° and one more day a row, each with the icon id of its index.
     */
    static WeatherSetModel weather(String city, int days) {
        List<WeatherDailyModel.WeatherDailyInfo> list = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            // Days are 86400 s apart, one day each, and day i has icon id i, so row checks can be
            // traced back to a day index.
            list.add(new WeatherDailyModel.WeatherDailyInfo(1765886400L + i * 86400L, 20.9, -0.6, i));
        }
        return new WeatherSetModel(new WeatherModel(city, "Clear", 1, 23.7), new WeatherDailyModel(list));
    }

    void broadcast(WeatherSetModel weather) throws Exception {
        // Sends the update action with the set under INTENT_KEY_DATA, then host.run lets the
        // widget handle it before the caller checks views.
        app.sendBroadcast(new Intent(PREFIX + ".ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", weather));
        host.run();
    }

    @Test
    public void updateDrawsWeatherAndFourRowsInTheConfiguredUnit() throws Exception {
        View widget = host.placeWidget();
        broadcast(weather("Lisbon", 6));
        // A successful update hides the loading-error view.
        assertEquals(View.GONE, widget.findViewById(R.id.loading_error).getVisibility());
        assertEquals("Lisbon", Host.text(widget, R.id.city));
        assertEquals("Clear", Host.text(widget, R.id.weather_des));
        assertEquals("nt_clear", Host.icon(widget, R.id.icon_weather));
        assertNotNull(((ImageView) widget.findViewById(R.id.temp)).getDrawable());
        assertEquals("20°/0°", Host.text(widget, R.id.max_min));
        ViewGroup rows = widget.findViewById(R.id.linearLayout);
        // Rows start at the second day and stop at four: six days give min(6 - 1, 4) = 4 rows, and
        // the three days below give 2.
        assertEquals(4, rows.getChildCount());
        assertEquals("Wed", Host.text(rows.getChildAt(0), R.id.item_week));
        // Row 1 is day 2, whose icon id 2 draws fewclouds.
        assertEquals("fewclouds", Host.icon(rows.getChildAt(1), R.id.item_weather));

        // Unit 1 applies from the next update on, to the header and each row alike.
        App.getInstance().setWeatherConfig(new WeatherConfig(1));
        broadcast(weather("Lisbon", 3));
        assertEquals("69°/30°", Host.text(widget, R.id.max_min));
        assertEquals(2, rows.getChildCount());
        assertEquals("69°/30°", Host.text(rows.getChildAt(1), R.id.item_temp));
    }

    @Test
    public void weatherIconsShareDrawablesAndFallBackToClear() {
        WidgetProvider provider = new WidgetProvider();
        assertEquals(R.mipmap.clear, provider.getWeatherIcon(0));
        assertEquals(R.mipmap.brokenclouds, provider.getWeatherIcon(7));
        assertEquals(R.mipmap.fog, provider.getWeatherIcon(9));
        assertEquals(R.mipmap.rain, provider.getWeatherIcon(19));
        assertEquals(R.mipmap.snow, provider.getWeatherIcon(17));
        // Ids 7, 9, 19 and 17 each map to a drawable that other ids share, and id 20 gets the
        // clear fallback.
        assertEquals(R.mipmap.clear, provider.getWeatherIcon(20));
    }

    @Test
    public void refreshButtonShowsTheSpinnerAsksForDataAndComesBackAfterFiveSeconds() throws Exception {
        View widget = host.placeWidget();
        broadcast(weather("Lisbon", 2));
        // Cleared so the checks see only the actions the click causes.
        host.startedActions.clear();
        widget.findViewById(R.id.iv_refresh).performClick();
        host.run();
        // The click arrives as CLICK_REFRESH first, and the data request follows from it.
        assertEquals(PREFIX + ".CLICK_REFRESH", host.startedActions.get(0));
        assertTrue(host.startedActions.contains(WeatherClientService.ACTION_REQUEST_WEATHER_DATA));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        // A real sleep of 5.5 s, half a second past the five seconds after which the button should
        // return.
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.progress).getVisibility());
        // A rebuilt widget still shows the last broadcast weather after the refresh cycle.
        assertEquals("Lisbon", Host.text(host.rebuildWidget(), R.id.city));
    }

    @Test
    public void skinPagePutsThePickedImageOnTheWidgetAndACancelledPickChangesNothing() throws Exception {
        View widget = host.placeWidget();
        broadcast(weather("Lisbon", 2));
        widget.findViewById(R.id.iv_skin).performClick();
        host.run();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), page.getComponent().getClassName());

        HomeScreenActivity activity = Robolectric.buildActivity(HomeScreenActivity.class, page).setup().get();
        activity.findViewById(R.id.btn_pick).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A cancelled result must leave the widget's background empty.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        host.run();
        assertNull(((ImageView) widget.findViewById(R.id.widget_background)).getDrawable());

        Uri image = Uri.parse("content://media/external/images/1");
        // Serves a bundled image file as the picked content, so the activity's copy has real image
        // bytes to decode.
        shadowOf(app.getContentResolver()).registerInputStream(image, new FileInputStream("src/main/res/mipmap-mdpi/clear.png"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        host.run();
        assertNotNull(((ImageView) widget.findViewById(R.id.widget_background)).getDrawable());

        broadcast(weather("Porto", 2));
        View rebuilt = host.rebuildWidget();
        assertEquals("Porto", Host.text(rebuilt, R.id.city));
        assertNotNull(((ImageView) rebuilt.findViewById(R.id.widget_background)).getDrawable());
        // The background survives a later update and rebuild, and without the main app the logo
        // and the tap handler on the layout stay in place.
        assertEquals("weather_logo", Host.icon(rebuilt, R.id.iv_setting));
        assertTrue(rebuilt.findViewById(R.id.relativeLayout).hasOnClickListeners());
    }

    /**
     * Robolectric registers manifest receivers without their data scheme, so the system's package
     * broadcast is addressed to the receiver that the manifest declares for it.
     */
    Intent packageBroadcast(String action, String packageName) {
        return new Intent(action, Uri.parse("package:" + packageName)).setClass(app, InstallationReceiver.class);
    }

    @Test
    public void mainAppInstalledFirstTimeIsOpenedAndShowsTheSettingsButton() throws Exception {
        View widget = host.placeWidget();
        host.run();
        shadowOf(app).clearNextStartedActivities();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Cleared so the count below covers only the alarm set in reaction to the install.
        alarms.getScheduledAlarms().clear();
        new WeatherRemoteService(weather("Oslo", 2), new WeatherConfig(0), 1).install();
        Intent added = packageBroadcast(Intent.ACTION_PACKAGE_ADDED, WeatherRemoteService.PACKAGE);
        app.sendBroadcast(added);
        host.run();
        // A first install of the main app opens it, shows its settings icon and arms one refresh
        // alarm.
        assertEquals(WeatherRemoteService.PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("icon_settings", Host.icon(widget, R.id.iv_setting));
        assertEquals(1, alarms.getScheduledAlarms().size());

        app.sendBroadcast(added);
        app.sendBroadcast(packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "other.app"));
        host.run();
        // A repeat install broadcast and one for another package open nothing, so the main app is
        // opened only the first time.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mainAppRemovedShowsTheLogoAndATapOpensTheStorePage() throws Exception {
        new WeatherRemoteService(weather("Oslo", 2), new WeatherConfig(0), 1).install();
        View widget = host.placeWidget();
        broadcast(weather("Lisbon", 2));
        app.sendBroadcast(packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, WeatherRemoteService.PACKAGE)
                .putExtra(Intent.EXTRA_REPLACING, true));
        host.run();
        assertEquals("icon_settings", Host.icon(widget, R.id.iv_setting));
        WeatherRemoteService.uninstall();
        app.sendBroadcast(packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, WeatherRemoteService.PACKAGE));
        host.run();
        // A plain removal after the package is gone brings back the logo.
        assertEquals("weather_logo", Host.icon(widget, R.id.iv_setting));
        shadowOf(app).clearNextStartedActivities();
        widget.findViewById(R.id.relativeLayout).performClick();
        host.run();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // With the main app gone, tapping the widget opens its store page through a market url.
        assertTrue(store.getDataString().startsWith("market://details?id=" + WeatherRemoteService.PACKAGE));
    }

    @Test
    public void periodicAlarmAsksForDataThroughTheServiceAndReceiver() throws Exception {
        host.placeWidget();
        host.run();
        host.startedActions.clear();
        // Advances the main looper's clock by the alarm's thirty minutes so the periodic alarm
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        host.run();
        // The alarm reaches the receiver first, which then asks the service for data, in this
        // order.
        assertEquals(List.of(PREFIX + ".receiver.action.widget.PERIODIC_ALARM",
                WeatherClientService.ACTION_REQUEST_WEATHER_DATA), host.startedActions);
    }

    @Test
    public void screenOnRefreshesAtMostOncePerTenMinutes() throws Exception {
        WeatherClientService.start(app);
        host.run();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.run();
        // The second screen-on comes within ten minutes of the first and triggers no refresh.
        assertEquals(1, refreshes());
        // Ten minutes pass on the wall clock.
        PrefsUtils.putLong(app, "screen_on", PrefsUtils.getLong(app, "screen_on", 0) - 10 * 60 * 1000);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.run();
        // A full ten minutes have now passed, so the third screen-on refreshes again.
        assertEquals(2, refreshes());
    }

    long refreshes() {
        // Counts every CLICK_REFRESH broadcast sent so far, so the numbers are cumulative across
        // the test.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> (PREFIX + ".CLICK_REFRESH").equals(intent.getAction())).count();
    }

    @Test
    public void lastWidgetRemovedStopsTheServiceAndTheAlarm() throws Exception {
        host.placeWidget();
        host.run();
        assertNotNull(host.service(WeatherClientService.class));
        // Delivered straight to the provider, as the system does when the last widget instance is
        // removed.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        host.run();
        assertNull(host.service(WeatherClientService.class));
        // No alarm is left scheduled once the service stops.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void serviceRunsInTheForegroundAndRebindsWhenTheMainAppDrops() throws Exception {
        WeatherRemoteService mainApp = new WeatherRemoteService(weather("Oslo", 2), new WeatherConfig(0), 1).install();
        WeatherClientService.start(app);
        host.run();
        // 2 is ForegroundService's notification id; the client service was moved to the foreground
        // under it.
        assertEquals(2, shadowOf(host.service(WeatherClientService.class)).getLastForegroundNotificationId());
        // ForegroundService has already stopped itself.
        assertNull(host.service(ForegroundService.class));
        assertTrue(mainApp.hasClient(App.getInstance().getClientToken()));

        // Simulates the main app's process dropping the binding.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        // The drop unregisters the widget's token at once.
        assertTrue(!mainApp.hasClient(App.getInstance().getClientToken()));
        host.run();
        // After the host runs, the widget has bound again and re-registered the same token.
        assertTrue(mainApp.hasClient(App.getInstance().getClientToken()));
    }
}
