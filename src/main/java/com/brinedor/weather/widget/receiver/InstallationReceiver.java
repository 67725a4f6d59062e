/*
 * Relays install and removal broadcasts for the main weather app,
 * com.brinedor.temperature.weather, to the widget as in-package broadcasts, ignoring other
 * packages. The first install it sees is guarded by a stored first_installed flag; that install
 * also opens the main app and starts the periodic refresh. A removal that is not part of an update
 * tells the widget to go back to its own logo and click handling.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

/**
 * Handles install and removal broadcasts for the com.brinedor.temperature.weather package only.
 * Events for any other package are ignored.
 */
public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Package broadcasts carry the package as a package: URI, so the scheme-specific part is
        // the bare package name; a broadcast without data has nothing to match and is dropped.
        if (intent != null && intent.getData() != null) {
            String action = intent.getAction();
            String packageName = intent.getData().getSchemeSpecificPart();

            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED:
                    if ("com.brinedor.temperature.weather".equals(packageName)) {
                        // The flag is written before anything else runs, so later ADDED broadcasts
                        // for this package, such as updates or reinstalls, skip the whole block
                        // while the stored value stays true.
                        if (!PrefsUtils.getBoolean(context, "first_installed", false)) {
                            PrefsUtils.putBoolean(context, "first_installed", true);
                            EventLogger.logEvent("激活天气主app");
                            WidgetProvider.sendBroadcastAction(context, "com.weather.widget.DailyWeatherReportWidget.INSTALLED_MAINAPP");
                            if (AppUtils.isMainAppInstalled(context)) {
                                PackageManager manager = context.getPackageManager();
                                // Failing to resolve or start the launch intent is swallowed here,
                                // so the periodic refresh below is still started.
                                try {
                                    Intent i = manager
                                            .getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i);

                                } catch (Exception e) {

                                }
                                PeriodicRefreshReceiver.startPeriodicRefresh(context);
                            }
                        }
                    }
                    break;

                case Intent.ACTION_PACKAGE_REMOVED:
                    // An update of the main app removes the old version first, with EXTRA_REPLACING
                    // set; the app stays installed, so the widget keeps its main-app buttons.
                    if ("com.brinedor.temperature.weather".equals(packageName)
                            && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        EventLogger.logEvent("移除主天气app");
                        WidgetProvider.sendBroadcastAction(context, "com.weather.widget.DailyWeatherReportWidget.REMOVE_MAINAPP");
                    }
                    break;
            }
        }
    }
}
