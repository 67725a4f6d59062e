package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brinedor.weather.appwidget.WeatherRemoteService;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of the Android host that Robolectric records but does not run: one
 * instance of each started service of the app, created on its first start, handed each start
 * intent, destroyed on stopService or stopSelf; due alarms are sent as the clock moves; binding to
 * an app that isn't installed fails. It also places a widget as a launcher does and sets the
 * device's location.
 */
public class Host {
    /**
     * The action of every start intent handed to a service, in order.
     */
    public final List<String> startedActions = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public Host() {
        ShadowAlarmManager.setAutoSchedule(true);
        WeatherRemoteService.uninstall();
    }

    /**
     * Runs the main looper and the services until nothing is left to do.
     */
    public void run() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = app.getNextStartedService()) != null; busy = true) {
                start(intent);
            }
            for (Intent intent; (intent = app.getNextStoppedService()) != null; busy = true) {
                destroy(intent.getComponent().getClassName());
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    destroy(name);
                    busy = true;
                }
            }
        }
    }

    /**
     * Runs until done holds or the time-out passes; work on other threads reaches the main looper meanwhile.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) throws Exception {
        long end = System.nanoTime() + timeoutMillis * 1_000_000;
        for (run(); !done.getAsBoolean() && System.nanoTime() < end; run()) {
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /**
     * The launcher places one widget of the app: the provider's own onEnabled and onUpdate run.
     */
    public View placeWidget() {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        return manager.getViewFor(manager.createWidget(WidgetProvider.class, R.layout.weather_widget));
    }

    /**
     * The launcher builds the placed widget anew from the views that the host keeps, as after a
     * restart.
     */
    public View rebuildWidget() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        int id = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, WidgetProvider.class))[0];
        manager.reconstructWidgetViewAsIfPhoneWasRotated(id);
        return manager.getViewFor(id);
    }

    /**
     * The device's last known location, which the app may read.
     */
    public void locate(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        // Robolectric lists bound services here too; another app's service is that app's own.
        if (!RuntimeEnvironment.getApplication().getPackageName().equals(intent.getComponent().getPackageName())) {
            return;
        }
        startedActions.add(intent.getAction());
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void destroy(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The name of the resource an ImageView shows, as a launcher would see it set.
     */
    public static String icon(View root, int id) {
        int resource = ReflectionHelpers.getField(root.findViewById(id), "mResource");
        return resource == 0 ? null : root.getResources().getResourceEntryName(resource);
    }
}
