/*
 * Answers questions about the device for the widget: whether a package, and the main app in
 * particular, is installed; whether this widget's version is one the main app accepts; and whether
 * a network is connected. It also opens a store url.
 */
package com.brinedor.weather.widget.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.brinedor.weather.widget.App;

public class AppUtils {
    public static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isMainAppInstalled(Context context) {
        return isPackageInstalled(context, MAIN_APP_PACKAGE);
    }

    /**
     * Installed, and this widget's version is one the main app said it supports.
     */
    public static boolean isMainAppAvailable(Context context) {
        if (!isMainAppInstalled(context)) {
            return false;
        }
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // The minimum stays 0 until the main app reports one, so any installed main app counts
            // as available before then; with a minimum of 5 and a version code of 4 this returns
            // false.
            return App.getInstance().getSupportMiniVersion() <= versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canRefresh(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which counts as unable to
        // refresh.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Without an app that opens the url, nothing happens.
     */
    public static void openMarketUrl(Context context, String url) {
        try {
            // NEW_TASK lets a non-Activity context, such as a receiver or service, start the
            // activity.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
