/*
 * Keeps weather data fresh with an inexact repeating alarm. startPeriodicRefresh asks
 * WeatherClientService for data at once, then re-arms a 30-minute wake-up alarm whose
 * PendingIntent goes to that service with PERIODIC_ALARM_ACTION. cancelPeriodicRefresh builds a
 * matching PendingIntent to remove the alarm. startPeriodicRefresh and onReceive act only while
 * FeatureFlags.isEnabled() holds, and onReceive also needs AppUtils.canRefresh.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.FeatureFlags;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * Requests fresh weather data whenever the periodic refresh alarm fires.
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.DailyWeatherReportWidget.receiver.action.widget.PERIODIC_ALARM";
    public static final long LARGE_INTERVAL = 1000 * 1000;
    public static final int ONE_SECOND_MILLIS = 1000;
    public static final int ONE_MINUTE_MILLIS = 60 * ONE_SECOND_MILLIS;
    public static final int ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Both gates are checked before the action is read, so a disabled flag or a false
        // canRefresh drops every broadcast, whatever its action.
        if (!FeatureFlags.isEnabled() || !AppUtils.canRefresh(context)) {
            return;
        }
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case PERIODIC_ALARM_ACTION:
                        WeatherClientService.startWithAction(context, "com.weather.widget.DailyWeatherReportWidgetservice.REQUEST_WEATHER_DAT");
                        break;

                }
            }
        }
    }

    public static void startPeriodicRefresh(Context context) {
        if (FeatureFlags.isEnabled()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            WeatherClientService.startWithAction(context, "com.weather.widget.DailyWeatherReportWidgetservice.REQUEST_WEATHER_DAT");
            // Request code 0, the service component and the action identify this PendingIntent;
            // cancelPeriodicRefresh builds the same three so the system matches them.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                    .setAction(PERIODIC_ALARM_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancelling first leaves one alarm however often this runs (onUpdate, onEnabled,
            // refresh clicks, screen-on), and each call restarts the 30-minute wait.
            alarmManager.cancel(pendingIntent);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, is unaffected by wall-clock changes
            // and wakes the device; the first fire is 30 × 60,000 = 1,800,000 ms from now, then
            // roughly every 1,800,000 ms.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + 30 * ONE_MINUTE_MILLIS, 30 * ONE_MINUTE_MILLIS, pendingIntent);
        }
    }


    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same request code, component and action as in startPeriodicRefresh, so
        // AlarmManager.cancel finds the scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                .setAction(PERIODIC_ALARM_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }
}
