/*
 * Keeps a home-screen weather widget supplied with data from a started, foreground service. It
 * binds to a weather provider service in another package, joins it with a client token and
 * registers an AIDL listener. Listener callbacks arrive on binder threads and are posted through
 * ClientHandler to the looper that created the service, where new data is cached and rebroadcast
 * to the widget. A local Rx request also fetches data and broadcasts it the same way. Widget
 * clicks and alarms arrive as start intents and are dispatched in handleAction. mBound and
 * mService together decide whether to request data, bind, or retry later, and onDestroy releases
 * the registration, binding, screen receiver and subscriptions.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherRequestBuilder;
import com.brinedor.weather.com.brinedor.rxkit.RxHelper;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.FeatureFlags;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WeatherClientService extends Service {
    /**
     * handleAction matches actions built from this prefix plus suffixes such as ".CLICK_REFRESH",
     * and several cases rebroadcast those same strings, so changing the prefix changes both what
     * is matched and what is sent.
     */
    public static final String
            WIDGET_ACTION_PREFIX = "com.weather.widget.DailyWeatherReportWidget";
    public static final String ACTION_REQUEST_WEATHER_DATA = "com.weather.widget.DailyWeatherReportWidgetservice.REQUEST_WEATHER_DAT";
    public static final String ACTION_BIND_REMOTE_SERVICE = "com.weather.widget.DailyWeatherReportWidgetservice.BIND_REMOTE_SERVICE";
    private static final String TAG = "WeatherClientService";
    /**
     * Message codes for ClientHandler: arg1 carries the config change type or error code, and obj
     * carries the data, config or pager payload.
     */
    private static final int MSG_UPDATE_DATA = 0;
    private static final int MSG_CONFIG_CHANGED = 1;
    private static final int MSG_REQUEST_ERROR = 2;
    private static final int MSG_PAGER_LOADED = 3;
    /**
     * Used only on the path for platform versions below JELLY_BEAN_MR2 in onCreate.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 2;
    /**
     * Null until onServiceConnected and reset to null on disconnect; isBoundAndConnected needs
     * both this and mBound.
     */
    private IWeatherProviderService mService;
    /**
     * Identifies this client to the provider in join, requestData, the listener calls and leave;
     * it is read in onCreate before the first bind so every remote call carries it.
     */
    private IBinder mClientToken;
    /**
     * Set to true as soon as bindService is called, not when the connection arrives, so it stays
     * true while a connection is still pending; ensureBound relies on this to avoid binding twice.
     */
    private boolean mBound = false;
    private boolean mUnbindPending = false;
    private BroadcastReceiver mScreenReceiver;
    /**
     * Last non-null data that was broadcast; handleConfigMessage re-sends it instead of asking the
     * provider again.
     */
    private WeatherSetModel mWeatherData;
    /**
     * Looper.myLooper() is read at field initialisation, so messages run on the thread that
     * constructs the service, which for a service the system creates is the main thread.
     */
    private ClientHandler mHandler = new ClientHandler(Looper.myLooper());
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();
    /**
     * These methods run on binder threads, so each one only posts a message and leaves all state
     * changes to ClientHandler on the service's looper.
     */
    private IWeatherDataListener mDataListener = new IWeatherDataListener.Stub() {
        @Override
        public void onLoadWeatherPager(WeatherPager pager) throws RemoteException {
            Log.e(TAG, "onLoadWeatherPager: " + pager);
        }

        @Override
        public void onLoadWeatherData(WeatherSetModel weatherData) throws RemoteException {
            Log.e(TAG, "onLoadWeatherData: ");
            // arg1 and arg2 are unused; a null model is passed through and later ignored by
            // sendWeatherUpdate.
            mHandler.obtainMessage(MSG_UPDATE_DATA, 0, 0, weatherData)
                    .sendToTarget();
        }


        @Override
        public void onWeatherConfigSettingChanged(WeatherConfig config, int type) throws RemoteException {
            // The change type travels in arg1 and selects the branch in handleConfigMessage, which
            // acts only on types 0 and 2.
            mHandler.obtainMessage(MSG_CONFIG_CHANGED, type, 0, config).sendToTarget();
        }

        @Override
        public void onRequestError(int errorCode) throws RemoteException {
            Log.e(TAG, "onRequestError: " + errorCode);
            mHandler.obtainMessage(MSG_REQUEST_ERROR, errorCode, 0)
                    .sendToTarget();
        }

        @Override
        public void onLoadedData(int dataType, String data) throws RemoteException {

        }
    };
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected: ");
            mService = IWeatherProviderService.Stub.asInterface(service);
            try {
                App.getInstance().setWeatherConfig(mService.requestWeatherConfig());
                App.getInstance().setSupportMiniVersion(mService.getSupportMiniVersion());
                registerProvider();
                mService.requestData(mClientToken);
            } catch (RemoteException ex) {
                Log.e(TAG, "onServiceConnected: error:" + ex.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected: ");
            if (mService != null) {
                try {
                    mService.leave(mClientToken);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mService = null;
            mBound = false;

            //重连
            if (isBindAllowed()) {
                bindRemoteService();
            }

        }
    };

    /**
     * Exceptions from startService, such as a refused start while the app is in the background,
     * are printed rather than passed on.
     */
    public static void startWithAction(Context context, String action) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception reason) {
            reason.printStackTrace();
        }
    }

    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            context.startService(intent);
        } catch (Exception reason) {
            reason.printStackTrace();
        }
    }

    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, WeatherClientService.class));
        } catch (Exception reason) {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mClientToken = App.getInstance().getClientToken();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForegroundService();
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, new Notification());
        }
        bindRemoteService();
        registerScreenReceiver();

    }

    /**
     * Null data is ignored, so a failed or empty load never replaces the cached model or sends a
     * broadcast.
     */
    private void sendWeatherUpdate(WeatherSetModel data) {
        if (data != null) {
            mWeatherData = data;
            Intent intent = new Intent();
            intent.setAction("com.weather.widget.DailyWeatherReportWidget.ACTION_UPDATE_WEATHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INTENT_KEY_DATA", data);
            sendBroadcast(intent);
        }
    }

    private void onPagerLoaded(WeatherPager pagerData) {

    }


    private void handleRequestError(int errorCode) {
    }

    /**
     * Type 0 stores the config and either requests data, if nothing is cached, or rebroadcasts the
     * cached model. Type 2 stores the config, then refreshes, or binds if allowed, and also starts
     * the local load. For example, type 2 while connected triggers requestData plus
     * loadWeatherData, so two updates may be broadcast.
     */
    private void handleConfigMessage(WeatherConfig config, int changeType) throws
            RemoteException {

        switch (changeType) {
            case 0:
                App.getInstance().setWeatherConfig(config);
                if (mWeatherData == null) {
                    mService.requestData(mClientToken);
                } else {
                    sendWeatherUpdate(mWeatherData);
                }
                break;
            case 2:
                App.getInstance().setWeatherConfig(config);
                if (isBoundAndConnected()) {
                    refreshData();
                } else if (isBindAllowed()) {
                    bindRemoteService();
                }
                this.loadWeatherData();
                break;
            default:
                break;
        }
    }

    private void registerScreenReceiver() {
        // The null check keeps the receiver from being registered twice; onDestroy unregisters it.
        if (mScreenReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mScreenReceiver = new ScreenListenerReceiver();
            registerReceiver(mScreenReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int result;
        if (intent == null) {
            start(this);
            result = super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
        } else {
            try {
                handleAction(intent);
            } catch (RemoteException e) {
            }
            result = super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
        }


        return result;
    }

    /**
     * Actions that are null or match no case do nothing.
     */
    private void handleAction(Intent intent) throws RemoteException {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                // The logged source depends on whether the main app is available. A remote refresh
                // or bind is tried first, and the local load then always runs, so data can arrive
                // from both paths.
                case ACTION_REQUEST_WEATHER_DATA: {
                    if (AppUtils.isMainAppAvailable(this)) {
                        EventLogger.logEvent("请求数据", "请求源", "天气主app");
                    } else {
                        EventLogger.logEvent("请求数据", "请求源", "独立数据");
                    }
                    //先检查有没有服务
                    if (isBoundAndConnected()) {
                        this.refreshData();
                    } else if (isBindAllowed()) {
                        ensureBound();
                    }
                    loadWeatherData();
                }

                break;
                // The click is passed on as a broadcast with the same action string, so the widget
                // side does the refresh.
                case WIDGET_ACTION_PREFIX + ".CLICK_REFRESH":
                    sendBroadcast(new Intent(WIDGET_ACTION_PREFIX + ".CLICK_REFRESH"));
                    break;
                case ACTION_BIND_REMOTE_SERVICE:
                    this.ensureBound();
                    break;

                // Opens HomeScreenActivity in this package; FLAG_ACTIVITY_NEW_TASK is required
                // when starting an activity from a Service context.
                case WIDGET_ACTION_PREFIX + ".CLICK_SKIN":
                    EventLogger.logEvent("打开更换背景页面");
                    Intent skinIntent = new Intent();
                    skinIntent.setAction(getPackageName());
                    skinIntent.setComponent(new ComponentName(getPackageName(),
                            "com.brinedor.weather.widget.activity.HomeScreenActivity"));
                    skinIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(skinIntent);
                    break;
                case WIDGET_ACTION_PREFIX + ".CLICK_WIDGET":

                    // If the weather app package is installed, it is launched and binding is
                    // tried; otherwise a market listing is opened. If getLaunchIntentForPackage
                    // returns null, the NullPointerException is caught and the bind attempt is
                    // skipped as well.
                    if (AppUtils.isPackageInstalled(this, "com.brinedor.temperature.weather")) {

                        EventLogger.logEvent("点击widget进入主天气app");

                        try {
                            Intent intentApp = this.getPackageManager().getLaunchIntentForPackage
                                    ("com.brinedor.temperature.weather");
                            intentApp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intentApp);
                            if (!(isBoundAndConnected())) {
                                if (isBindAllowed()) {
                                    bindRemoteService();
                                }
                            }
                        } catch (Exception e) {
                        }

                    } else {
                        EventLogger.logEvent("点击widget跳到googleplay");
                        EventLogger.logEvent("跳到googleplay");
                        AppUtils.openMarketUrl(this, "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DDailyWeatherReportWidget");
                    }
                    break;

                // Passed on as a broadcast with the same action string, like the refresh click.
                case WIDGET_ACTION_PREFIX + ".receiver.action.widget.PERIODIC_ALARM":
                    sendBroadcast(new Intent(WIDGET_ACTION_PREFIX + ".receiver.action.widget.PERIODIC_ALARM"));
                    break;
                case WIDGET_ACTION_PREFIX + ".CLICK_SETTING":
                    // Nothing happens when the package is missing. If the settings activity fails
                    // to start, the failure is printed and the bind attempt still runs.
                    if (AppUtils.isPackageInstalled(this, "com.brinedor.temperature.weather")) {
                        EventLogger.logEvent("点击设置按钮");
                        try {
                            Intent settingIntent = new Intent();
                            settingIntent.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity");
                            settingIntent.setComponent(new ComponentName("com.brinedor.temperature.weather", "com.brinedor.weather.view.acitivity" +
                                    ".OtherSettingActivity"));
                            settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent
                                    .FLAG_ACTIVITY_NEW_TASK);
                            startActivity(settingIntent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (!(isBoundAndConnected())) {
                            if (isBindAllowed()) {
                                bindRemoteService();
                            }
                        }
                    }
                    break;

            }
        }
    }

    /**
     * When mService is null, the request is retried in 3000 ms through handleWeatherMessage on a
     * new Handler tied to the calling thread's looper. When mService is set but mBound is false,
     * nothing is sent. For example, right after bindRemoteService, mBound is true and mService is
     * null, so the delayed retry either requests data or binds again.
     */
    private void refreshData() {
        try {
            if (mService != null) {
                if (isBoundAndConnected()) {
                    mService.requestData(mClientToken);
                }
            } else {
                // not connected yet: retry the request (or bind) after a delay
                Handler handler = new Handler(this::handleWeatherMessage);
                handler.sendEmptyMessageDelayed(MSG_UPDATE_DATA, 3000);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForegroundService() {
        try {
            ForegroundService.attach(this);
            startService(new Intent(this, ForegroundService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindRemoteService() {
        Log.d(TAG, "bindService: ");
        // Explicit intent: the action is the AIDL interface name and the class is the provider in
        // the weather app package. mBound is set whatever bindService returns.
        Intent intent = new Intent(IWeatherProviderService.class.getName());
        intent.setClassName("com.brinedor.temperature.weather", "com.brinedor.weather" +
                ".appwidget" +
                ".WeatherRemoteService");

        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBound = true;
    }

    public void ensureBound() {
        // Binds only when there is no pending or live connection and isBindAllowed agrees;
        // exceptions from binding are printed.
        if (!mBound && mService == null) {
            if (isBindAllowed()) {
                try {
                    bindRemoteService();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private boolean isBindAllowed() {
        // Binding needs both the main app to be available and the feature flag to be enabled.
        if (AppUtils.isMainAppAvailable(this) && FeatureFlags.isEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    private void unbindRemoteService() {
        // The mBound guard matters because unbindService throws IllegalArgumentException for a
        // connection that is not registered.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    private void registerProvider() throws RemoteException {
        // Join comes before listener registration, and both use the same token that leave and
        // unregisterWeatherDataListener later use.
        mService.join(mClientToken, getPackageName(), 0);
        mService.registerWeatherDataListener(mClientToken, mDataListener);
    }

    /**
     * The message content is ignored. Returning false lets the Handler fall through to its own
     * handleMessage, which a plain Handler leaves empty. The bind here is not checked against
     * isBindAllowed.
     */
    private boolean handleWeatherMessage(Message msg) {

        try {
            if (isBoundAndConnected()) {
                if (mService != null) {

                    mService.requestData(mClientToken);

                }
            } else {
                bindRemoteService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void loadWeatherData() {
        // Request parameters come from App; results go to sendWeatherUpdate, errors are printed,
        // and the subscription is kept so onDestroy can cancel it.
        addSubscription(WeatherRequestBuilder.create(this)
                .params(App.getInstance().getRequestParams())
                .compose(RxHelper.applySchedulers())
                .subscribe(this::sendWeatherUpdate, Throwable::printStackTrace));
    }

    protected boolean isBoundAndConnected() {
        return mBound && mService != null;
    }

    /**
     * In RxJava 1, adding to a CompositeSubscription that is already unsubscribed unsubscribes the
     * new subscription at once, so loads started after onDestroy are cancelled.
     */
    protected void addSubscription(Subscription subscription) {
        mSubscriptions.add(subscription);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mService != null) {
                mService.unregisterWeatherDataListener(mClientToken, mDataListener);
                mService.leave(mClientToken);

            }
        } catch (Exception ex) {

        }
        // A remote side that has died makes the calls above throw; the rest is released anyway.
        try {
            unbindRemoteService();
            unregisterReceiver(mScreenReceiver);
            mSubscriptions.unsubscribe();

        } catch (Exception ex) {

        }

    }

    /**
     * Unpacks each code's arg1 or obj into the matching handler on the service's looper; unknown
     * codes are ignored.
     */
    private final class ClientHandler extends Handler {
        public ClientHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_DATA:
                    sendWeatherUpdate((WeatherSetModel) msg.obj);
                    break;
                case MSG_CONFIG_CHANGED:
                    try {
                        handleConfigMessage((WeatherConfig) msg.obj, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_REQUEST_ERROR:
                    handleRequestError(msg.arg1);
                    break;
                case MSG_PAGER_LOADED:
                    onPagerLoaded((WeatherPager) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
