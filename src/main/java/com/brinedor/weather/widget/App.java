/*
 * Holds process-wide state for the widget: a static reference to the running Application, a Binder
 * token that identifies this process to the main app, and the display config and minimum supported
 * version the main app reports. It also builds the query for a location-based request. Other
 * classes reach it through getInstance, which stays null until onCreate runs.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;

import com.brinedor.weather.ipc.data.WeatherConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class App extends Application {
    private static App sInstance;
    /**
     * Identifies this widget to the main app's service for the life of the process.
     */
    private final IBinder mClientToken = new Binder();
    /**
     * Celsius until the main app sends its own config, so local data draws before it ever answers.
     */
    private WeatherConfig mWeatherConfig = new WeatherConfig(0);
    /**
     * The least widget version that the main app said it supports.
     */
    private int mSupportMiniVersion;

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public IBinder getClientToken() {
        return mClientToken;
    }

    public WeatherConfig getWeatherConfig() {
        return mWeatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        mWeatherConfig = weatherConfig;
    }

    public int getSupportMiniVersion() {
        return mSupportMiniVersion;
    }

    public void setSupportMiniVersion(int supportMiniVersion) {
        mSupportMiniVersion = supportMiniVersion;
    }

    /**
     * The query of the local weather request: the device's last known location and the language.
     * Empty while no location is known.
     */
    public Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        // getProviders(false) also lists disabled providers, so a fix cached by a provider that is
        // now off can still be used.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(false)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The first provider with a cached fix wins and the loop stops, so lat, lon and
                // lang are always put together or not at all; a fix at 51.5, -0.1 gives lat 51.5,
                // lon -0.1 and the default locale's language.
                if (location != null) {
                    params.put("lat", String.valueOf(location.getLatitude()));
                    params.put("lon", String.valueOf(location.getLongitude()));
                    params.put("lang", Locale.getDefault().getLanguage());
                    break;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the map stays empty, and WeatherRequestBuilder then
            // skips the request.
            e.printStackTrace();
        }
        return params;
    }
}
