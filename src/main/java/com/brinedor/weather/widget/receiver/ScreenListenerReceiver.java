/*
 * Throttles screen-on refreshes to at most one per 600,000 ms (ten minutes), keeping the last
 * trigger time in preferences under screen_on. With the main app installed it restarts the
 * periodic refresh. Otherwise it broadcasts the widget's CLICK_REFRESH action, which shows the
 * refreshing indicator.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = ScreenListenerReceiver.class.getSimpleName();
    private static final long SCREEN_ON_INTERVAL_MILLIS = 10 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    break;
                case Intent.ACTION_SCREEN_ON:
                    refreshOnScreenOn(context);
                    break;
            }
        }
    }

    private void refreshOnScreenOn(Context context) {

        long lastScreenOnTime = PrefsUtils.getLong(context,
                "screen_on", 0L);
        long curScreenOnTime = System.currentTimeMillis();

        // refresh at most once per interval
        if ((curScreenOnTime - lastScreenOnTime) >= SCREEN_ON_INTERVAL_MILLIS) {
            // The time is stored only when a refresh goes ahead, so the interval counts from the
            // last refresh, not the last screen-on; with nothing stored, the default 0 lets the
            // first screen-on through.
            PrefsUtils.putLong(context, "screen_on", curScreenOnTime);
            if (AppUtils.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.startPeriodicRefresh(context);
            } else {
                WidgetProvider.sendBroadcastAction(context, "com.weather.widget.DailyWeatherReportWidget.CLICK_REFRESH");
            }
        }

    }

}
