/*
 * Robolectric tests of the two ways weather reaches the widget. One is a location-based request to
 * a stub web service that answers from a JSON fixture. The other is a stub of the main app's bound
 * service that pushes weather and config. Each test places a widget through the Host stub and
 * waits for a city name to show before checking text, icons, alarms and started activities. The
 * request tests drive WeatherRequestBuilder directly without any scheduler.
 */
package com.brinedor.weather.widget;

import static com.brinedor.weather.widget.WidgetTest.weather;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;

import com.brinedor.weather.WeatherRequestBuilder;
import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.stubs.Host;
import com.brinedor.weather.stubs.WeatherWebService;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;

/**
 * The widget's weather from the main app and from the web service, through the classes as the
 * manifest joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherSourcesTest {
    static final String PLACES = "stubs/weather-places.json";
    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();

    boolean shows(View widget, String city) throws Exception {
        // Polls through the host until the city label matches or the 10000 bound passes; false
        // means it never matched.
        return host.runUntil(() -> city.equals(Host.text(widget, R.id.city)), 10000);
    }

    @Test
    public void placedWidgetArmsTheRefreshAsksForDataAndDrawsTheCachedWeather() throws Exception {
        try (WeatherWebService web = new WeatherWebService(app, PLACES)) {
            // 40.4, -3.7 is the location for which the fixture answers with Madrid.
            host.locate(40.4, -3.7);
            assertTrue(shows(host.placeWidget(), "Madrid"));
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                    .peekNextScheduledAlarm();
            // The repeating refresh alarm runs every 30 * 60 * 1000 = 1,800,000 ms, that is,
            // thirty minutes.
            assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
            assertEquals(WeatherClientService.ACTION_REQUEST_WEATHER_DATA, host.startedActions.get(0));
        }
        // Placed after the web service is closed, so the city can only come from weather kept from
        // the earlier answer.
        assertEquals("Madrid", Host.text(host.placeWidget(), R.id.city));
    }

    @Test
    public void localRequestDrawsTheWeatherOfTheDeviceLocation() throws Exception {
        try (WeatherWebService web = new WeatherWebService(app, PLACES)) {
            host.locate(51.5, -0.1);
            View widget = host.placeWidget();
            assertTrue(shows(widget, "London"));
            assertEquals("Light rain", Host.text(widget, R.id.weather_des));
            // Without the main app, the settings button shows the logo instead of the settings
            // icon.
            assertEquals("weather_logo", Host.icon(widget, R.id.iv_setting));
        }
    }

    List<WeatherSetModel> request(Map<String, String> params) {
        // An identity transformer keeps the request on the test thread, and toList collects every
        // emission, so a failed request yields an empty list rather than an error.
        return WeatherRequestBuilder.create(app).params(params).compose(observable -> observable).toList().toBlocking().single();
    }

    @Test
    public void failedRequestsEmitNothing() throws Exception {
        Map<String, String> london = Map.of("lat", "51.5", "lon", "-0.1");
        try (WeatherWebService web = new WeatherWebService(app, PLACES)) {
            // Empty params make load return null before any connection is opened.
            assertTrue(request(Map.of()).isEmpty());
            // A query with only a language and no location gets nothing, as asserted.
            assertTrue(request(Map.of("lang", "en")).isEmpty());
            assertEquals("London", request(london).get(0).getWeatherModel().getCity());
        }
        // With the stub closed, the same query fails inside load, which logs the error and emits
        // nothing.
        assertTrue(request(london).isEmpty());
    }

    WeatherRemoteService mainApp;

    View placeWithMainApp() throws Exception {
        mainApp = new WeatherRemoteService(weather("Oslo", 3), new WeatherConfig(0), 1).install();
        View widget = host.placeWidget();
        assertTrue(shows(widget, "Oslo"));
        // Clears activities started during placement so the click tests read only the one they
        // trigger.
        shadowOf(app).clearNextStartedActivities();
        return widget;
    }

    @Test
    public void mainAppDataIsDrawnThroughTheBoundService() throws Exception {
        View widget = placeWithMainApp();
        assertEquals("icon_settings", Host.icon(widget, R.id.iv_setting));
        // Today's 20.9 and -0.6 °C show as whole degrees with the fraction dropped.
        assertEquals("20°/0°", Host.text(widget, R.id.max_min));
        assertTrue(mainApp.hasClient(App.getInstance().getClientToken()));
    }

    @Test
    public void mainAppSettingChangesRedrawOrReload() throws Exception {
        View widget = placeWithMainApp();
        mainApp.changeConfig(new WeatherConfig(1), 0);
        host.run();
        // Unit 1 is Fahrenheit: 20.9 and -0.6 become 69.62 and 30.92, drawn as 69° and 30°.
        assertEquals("69°/30°", Host.text(widget, R.id.max_min));
        mainApp.changeConfig(new WeatherConfig(0), 2);
        host.run();
        assertEquals("20°/0°", Host.text(widget, R.id.max_min));
    }

    @Test
    public void tapOnTheWidgetOpensTheMainApp() throws Exception {
        placeWithMainApp().findViewById(R.id.relativeLayout).performClick();
        host.run();
        assertEquals(WeatherRemoteService.PACKAGE + ".MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsButtonOpensTheMainAppsSettingsPage() throws Exception {
        placeWithMainApp().findViewById(R.id.iv_setting).performClick();
        host.run();
        assertEquals("com.brinedor.weather.view.acitivity.OtherSettingActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weatherSurvivesTheParcelOfTheUpdateBroadcast() {
        Parcel parcel = Parcel.obtain();
        new Intent().putExtra("INTENT_KEY_DATA", weather("Oslo", 2)).writeToParcel(parcel, 0);
        // Rewinds to the start so the read begins where the write began.
        parcel.setDataPosition(0);
        WeatherSetModel copy = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra("INTENT_KEY_DATA");
        assertEquals("Oslo", copy.getWeatherModel().getCity());
        assertEquals(23.7, copy.getWeatherModel().getCurrentTemp(), 0);
        assertEquals(2, copy.getDailyModel().getWeathers().size());
        assertEquals(-0.6, copy.getDailyModel().getWeathers().get(1).getTempMin(), 0);
        // In the fixture built by weather, icon ids follow the day index, so entry 1 carries 1.
        assertEquals(1, copy.getDailyModel().getWeathers().get(1).getWeatherIconID());
    }
}
