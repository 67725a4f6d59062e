/*
 * Drives the home-screen weather widget. It draws current conditions and a short forecast into
 * weather_widget, toggles the refresh spinner and applies a saved background. It also swaps the
 * corner button and click targets depending on whether the main weather app is installed. Actions
 * sent through sendBroadcastAction, from this class and from the installation and screen
 * receivers, arrive in onReceive, which picks one of these updates. Each update reaches every
 * instance as a partial update, so separate calls add to one another; only updateWidget resets
 * them first. Every click is a PendingIntent to WeatherClientService.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherRequestBuilder;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.ImageUtils;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.StyleUtils;
import com.brinedor.weather.widget.util.PrefsUtils;
import com.brinedor.weather.widget.util.DateUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Widget provider. Every update builds fresh RemoteViews of weather_widget and merges them, as a
 * partial update, into the views that the host keeps for every instance of the provider; a weather
 * update first resets those to the bare layout.
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * The system makes a new provider instance for each broadcast, so this field and dataLoaded
     * start fresh on every onReceive and carry nothing between broadcasts.
     */
    private String latestWidgetBackground;
    /**
     * Set by updateWidget once a weather model is present; onUpdate reads it to skip drawing from
     * the builder's model.
     */
    private boolean dataLoaded = false;

    /**
     * setPackage limits delivery to this app's own receivers; a failure to send is printed and
     * swallowed.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass first routes the standard widget actions to onUpdate, onEnabled,
        // onDeleted and onDisabled; those actions match no case below.
        super.onReceive(context, intent);
        switch (intent.getAction()) {

            case "com.weather.widget.DailyWeatherReportWidget.ACTION_UPDATE_WEATHER":
                // The model comes from the broadcast extra; updateWidget returns early if it or
                // its weather model is missing, and it does not read the -1 tag.
                updateWidget(context, -1, intent.getParcelableExtra("INTENT_KEY_DATA"));
                break;

            case "com.weather.widget.DailyWeatherReportWidget.CLICK_REFRESH":
                // 点击刷新按钮
                EventLogger.logEvent("点击刷新按钮");
                // Shows the spinner and restarts the periodic refresh, which also asks the service
                // for data right away.
                showRefreshing(context);

                break;

            case "com.weather.widget.DailyWeatherReportWidget.CLICK_SKIN":
                // Re-reads the stored background path and pushes it again.
                applyBackground(context);
                break;
            case "com.weather.widget.DailyWeatherReportWidget.INSTALLED_MAINAPP":
                // Main app now present: the corner button becomes the settings button and the
                // whole-widget click is bound again.
                setupSettingButton(context);
                resetWidgetClick(context);
                break;
            case "com.weather.widget.DailyWeatherReportWidget.REMOVE_MAINAPP":
                // 移除主app
                EventLogger.logEvent("移除主天气app");
                // Main app gone: the corner button goes back to the logo with CLICK_WIDGET, and
                // the whole-widget click is bound again.
                setupLogo(context);
                bindWidgetClick(context);
                break;


        }
    }

    private void applyBackground(Context context) {
        // A null or empty stored path leaves the background the host already shows.
        this.latestWidgetBackground = PrefsUtils.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (this.latestWidgetBackground != null && !this.latestWidgetBackground.equals("")) {
            // A fresh RemoteViews carries only the actions set on it, so the partial update below
            // changes just widget_background.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            Bitmap blur = ImageUtils.loadBitmap(latestWidgetBackground);
            remoteViews.setImageViewBitmap(R.id.widget_background, ImageUtils.processBitmap(blur, 2));
            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Each instance merges only the bitmap action, so the text and clicks set by other
            // updates stay.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Re-arms the alarm, which also requests data at once, on every host update.
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
        //first refresh the widget UI
        if (!dataLoaded) {
            // dataLoaded is false on a fresh instance, so this draws from whatever
            // getWeatherSetModel returns when that is not null; updateWidget does not read the tag
            // 0.
            WeatherSetModel weatherSetModel = WeatherRequestBuilder.getInstance(context).getWeatherSetModel();
            if (weatherSetModel != null) {
                updateWidget(context, 0, weatherSetModel);
            }
        }

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.logEvent("添加桌面小部件");
        // Runs when the first instance is added, so the alarm exists before any data arrives.
        PeriodicRefreshReceiver.startPeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventLogger.logEvent("移除桌面小部件");
        // Runs when the last instance is removed; it stops the service and cancels the alarm so no
        // refresh outlives the widget.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }


    private void showRefreshing(final Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);

        // The spinner replaces the refresh icon now; the timer swaps them back after 5,000 ms
        // whether or not new data has arrived.
        updateViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        updateViews.setViewVisibility(R.id.progress, View.VISIBLE);

        PeriodicRefreshReceiver.startPeriodicRefresh(context);


        // The task builds its own views from the captured context alone, because it runs after
        // this provider instance has finished handling the broadcast.
        TimerTask task = new TimerTask() {
            public void run() {
                RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                        R.layout.weather_widget);
                ComponentName componentName = new ComponentName(context, WidgetProvider.class);

                remoteView.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteView.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteView);

            }
        };
        // java.util.Timer runs the task on its own background thread, not the thread that
        // delivered the broadcast.
        Timer timer = new Timer();
        timer.schedule(task, 5000);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // This is pushed just after scheduling, well inside the 5,000 ms delay, so the spinner
        // shows before the restore.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), updateViews);


    }


    public void updateWidget(Context context, int tag, WeatherSetModel weatherSetModel) {
        // Each guard returns before anything is drawn; dataLoaded is set once a model exists, even
        // if the null-config check then stops the update.
        if (weatherSetModel == null) return;
        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (weatherModel == null) return;
        dataLoaded = true;
        WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
        if (weatherConfig == null) {
            return;
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        // The bare layout replaces the views that the host keeps, so that the parts below, each a
        // partial update, add up to the whole widget and nothing of older updates piles up.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(componentName, new RemoteViews(context.getPackageName(), R.layout.weather_widget));

        updateViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        updateViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        updateViews.setViewVisibility(R.id.loading_error, View.GONE);

        updateViews.setTextViewText(R.id.city, weatherModel.getCity());
        updateViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());
        // applyBackground sends its own partial update after the reset above, so the reset does
        // not wipe the background; that update reads the stored path, not this model.
        applyBackground(context);
        // The pixel size of widget_sp is the text size given to createTextBitmap for the
        // temperature bitmap.
        int temperatureTextSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);

        updateViews.setImageViewResource(R.id.icon_weather, getWeatherIcon(weatherModel.getWeatherIconID()));

        // Unit 0 uses getCurrentTemp and any other value uses getCurrentTempFah. The int cast
        // truncates toward zero, so 21.7 shows as 21° and -3.6 as -3°. Locale.ENGLISH keeps the
        // digits ASCII.
        if (weatherConfig.getTemperatureUnit() == 0) {
            Bitmap bitmap = ImageUtils.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°",
                    (int) weatherModel.getCurrentTemp()), StyleUtils.getFont(), temperatureTextSize, Color.WHITE);
            updateViews.setImageViewBitmap(R.id.temp,
                    bitmap);
        } else {
            Bitmap bitmap = ImageUtils.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°",
                    (int) weatherModel.getCurrentTempFah()), StyleUtils.getFont(), temperatureTextSize, Color.WHITE);
            updateViews.setImageViewBitmap(R.id.temp,
                    bitmap);
        }

        // Pushes the logo, settings and whole-widget click as separate partial updates. Skin and
        // refresh clicks are set on updateViews and take effect with the final update.
        bindClickIntents(context, updateViews);
        WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
        if (weatherDailyModel != null && weatherDailyModel.getWeathers() != null) {
            // Keeps at most five entries: with seven days, subList(0, 5) keeps indexes 0 to 4.
            // subList is a view of the model's list and is only read here.
            List<WeatherDailyModel.WeatherDailyInfo> dailyInfos = weatherDailyModel.getWeathers().size() > 5 ? weatherDailyModel.getWeathers().subList(0, 5) : weatherDailyModel.getWeathers();
            // Clears earlier rows so that repeated updates do not stack forecast rows.
            updateViews.removeAllViews(R.id.linearLayout);
            for (int i = 0; i < dailyInfos.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo dailyInfo = dailyInfos.get(i);
                // Entry 0 is today and only fills the header's max/min text, so at most four rows
                // are added, one for each later day.
                if (i == 0) {
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        updateViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMax(), (int) dailyInfo.getTempMin()));
                    } else {
                        updateViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMaxFah(), (int) dailyInfo.getTempMinFah()));
                    }
                } else {
                    // Each later day gets its own row from the item layout, filled with that day's
                    // range, weekday and icon, then appended to linearLayout.
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMax(), (int) dailyInfo.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) dailyInfo.getTempMaxFah(), (int) dailyInfo.getTempMinFah()));
                    }
                    remoteViews.setTextViewText(R.id.item_week, DateUtils.getWeekDay(dailyInfo.getDt()));
                    remoteViews.setImageViewResource(R.id.item_weather, getWeatherIcon(dailyInfo.getWeatherIconID()));
                    updateViews.addView(R.id.linearLayout, remoteViews);
                }
            }
        }

        // Sent last, after the separate partial updates from applyBackground and bindClickIntents,
        // so its text, icons, rows and skin and refresh clicks land on top of them.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), updateViews);
    }

    /**
     * Maps the model's icon id to a drawable: 11 to 14 and 19 give rain; 15, 17 and 18 give snow;
     * 6 and 7 give broken clouds; 8 and 9 give fog. 0 and any id not listed fall back to clear, so
     * 19 gives rain and 20 gives clear.
     */
    public int getWeatherIcon(int weatherIcon) {
        int icon = R.mipmap.clear;
        switch (weatherIcon) {
            case 1:
                icon = R.mipmap.nt_clear;
                break;
            case 2:
                icon = R.mipmap.fewclouds;
                break;
            case 3:
                icon = R.mipmap.nt_fewclouds;
                break;
            case 4:
                icon = R.mipmap.scatteredclouds;
                break;
            case 5:
                icon = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                icon = R.mipmap.brokenclouds;
                break;
            case 7:
                icon = R.mipmap.brokenclouds;
                break;
            case 8:
                icon = R.mipmap.fog;
                break;
            case 9:
                icon = R.mipmap.fog;
                break;
            case 10:
                icon = R.mipmap.hazy;
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 19:
                icon = R.mipmap.rain;
                break;
            case 15:
                icon = R.mipmap.snow;
                break;
            case 16:
                icon = R.mipmap.tstorms;
                break;

            case 17:
            case 18:
                icon = R.mipmap.snow;
                break;
        }
        return icon;
    }

    /**
     * Opens the main app's launcher activity. NEW_TASK is needed to start an activity from a
     * non-activity context. If the package has no launch intent or the start fails, the exception
     * is printed and nothing opens.
     */
    public void launchMainApp(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            Intent i = manager
                    .getLaunchIntentForPackage("com.brinedor.temperature.weather");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used while the main app is absent: puts the logo in the iv_setting slot and makes it send
     * CLICK_WIDGET, the same action as the whole-widget click.
     */
    public void setupLogo(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        updateViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        Intent intent = new Intent(
                context,
                WeatherClientService.class);
        intent.setAction("com.weather.widget.DailyWeatherReportWidget.CLICK_WIDGET");
        try {

            // PendingIntents match on request code, component and action, not extras. Each button
            // has its own action, so one button's FLAG_UPDATE_CURRENT does not overwrite
            // another's, even with request code 0.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            updateViews.setOnClickPendingIntent(R.id.iv_setting, pendingIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName componentName = new ComponentName(context,
                WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName),
                updateViews);
    }

    /**
     * The main-app counterpart of setupLogo: same iv_setting view, but a settings icon and the
     * CLICK_SETTING action.
     */
    public void setupSettingButton(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        updateViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                .setAction("com.weather.widget.DailyWeatherReportWidget.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT);

        updateViews.setOnClickPendingIntent(R.id.iv_setting, pendingIntent);


        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName),
                updateViews);
    }

    public void bindWidgetClick(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        try {

            PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                    .setAction("com.weather.widget.DailyWeatherReportWidget.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);


            // relativeLayout is the whole content area, so a tap outside the buttons sends
            // CLICK_WIDGET.
            updateViews.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName componentName = new ComponentName(context,
                WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName),
                updateViews);
    }

    /**
     * Binds relativeLayout to CLICK_WIDGET the way bindWidgetClick does, in its own partial
     * update; it is the branch taken when the main app is installed.
     */
    public void resetWidgetClick(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);


        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                .setAction("com.weather.widget.DailyWeatherReportWidget.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT);

        updateViews.setOnClickPendingIntent(R.id.relativeLayout, pendingIntent);

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName),
                updateViews);

    }

    /**
     * The two isMainAppInstalled checks each pick a branch, and each branch pushes its own
     * partial update.
     */
    private void bindClickIntents(final Context context, final RemoteViews updateViews) {

        if (!AppUtils.isMainAppInstalled(context)) {
            setupLogo(context);
        } else {
            setupSettingButton(context);
        }


        if (!AppUtils.isMainAppInstalled(context)) {
            bindWidgetClick(context);
        } else {
            resetWidgetClick(context);
        }

        Intent intentSkin = new Intent(context, WeatherClientService.class);
        intentSkin.setAction("com.weather.widget.DailyWeatherReportWidget.CLICK_SKIN");
        // Skin and refresh each use request code 0 with their own action, so each keeps a separate
        // PendingIntent.
        updateViews.setOnClickPendingIntent(R.id.iv_skin, PendingIntent.getService(context, 0, intentSkin, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent intentRefresh = new Intent(context, WeatherClientService.class);
        intentRefresh.setAction("com.weather.widget.DailyWeatherReportWidget.CLICK_REFRESH");
        updateViews.setOnClickPendingIntent(R.id.iv_refresh, PendingIntent.getService(context, 0, intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT));

    }
}
