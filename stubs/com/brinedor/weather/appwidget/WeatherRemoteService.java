/*
 * Serves one fixed weather set and a replaceable config to clients that join by token, and pushes
 * each config change to those that have registered a listener. install() registers the package, a
 * launcher activity and a settings activity with Robolectric's package manager, takes the service
 * off the unbindable list, and makes this object the binder that bindService returns for it.
 * uninstall() removes the package and marks the service unbindable again.
 */
package com.brinedor.weather.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the main weather app (package com.brinedor.temperature.weather), another program
 * that can't be had here: its WeatherRemoteService with only the methods the widget calls, serving
 * the weather and config it is given. install() puts it into the Robolectric host as that package,
 * with a launch activity and OtherSettingActivity, and makes it what binding to its service gives.
 */
public class WeatherRemoteService extends IWeatherProviderService.Stub {
    public static final String PACKAGE = "com.brinedor.temperature.weather";
    private static final ComponentName COMPONENT = new ComponentName(PACKAGE, WeatherRemoteService.class.getName());
    /**
     * The joined clients by token; the listener is null until one registers.
     */
    private final Map<IBinder, IWeatherDataListener> clients = new HashMap<>();
    private final WeatherSetModel weather;
    private final int supportMiniVersion;
    private WeatherConfig config;

    public WeatherRemoteService(WeatherSetModel weather, WeatherConfig config, int supportMiniVersion) {
        this.weather = weather;
        this.config = config;
        this.supportMiniVersion = supportMiniVersion;
    }

    public WeatherRemoteService install() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        packageManager.installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        packageManager.addActivityIfNotPresent(new ComponentName(PACKAGE, "com.brinedor.weather.view.acitivity.OtherSettingActivity"));
        ReflectionHelpers.<List<ComponentName>>getField(shadowOf(ShadowInstrumentation.getInstrumentation()),
                "unbindableComponents").remove(COMPONENT);
        shadowOf(app).setComponentNameAndServiceForBindService(COMPONENT, this);
        return this;
    }

    /**
     * Also what the host starts with: binding to the service of a package that isn't there fails.
     */
    public static void uninstall() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).removePackage(PACKAGE);
        shadowOf(app).declareComponentUnbindable(COMPONENT);
    }

    /**
     * The main app's settings change: every listening client is told.
     */
    public synchronized void changeConfig(WeatherConfig config, int type) throws RemoteException {
        this.config = config;
        for (IWeatherDataListener listener : clients.values()) {
            if (listener != null) {
                listener.onWeatherConfigSettingChanged(config, type);
            }
        }
    }

    public synchronized boolean hasClient(IBinder token) {
        return clients.containsKey(token);
    }

    @Override
    public synchronized WeatherConfig requestWeatherConfig() {
        return config;
    }

    @Override
    public int getSupportMiniVersion() {
        return supportMiniVersion;
    }

    @Override
    public synchronized void join(IBinder token, String packageName, int flags) {
        if (!clients.containsKey(token)) {
            clients.put(token, null);
        }
    }

    @Override
    public synchronized void registerWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        if (clients.containsKey(token)) {
            clients.put(token, listener);
        }
    }

    @Override
    public synchronized void unregisterWeatherDataListener(IBinder token, IWeatherDataListener listener) {
        clients.remove(token);
    }

    @Override
    public synchronized void requestData(IBinder token) throws RemoteException {
        IWeatherDataListener listener = clients.get(token);
        if (listener != null) {
            listener.onLoadWeatherData(weather);
        }
    }

    @Override
    public synchronized void leave(IBinder token) {
        clients.remove(token);
    }
}
