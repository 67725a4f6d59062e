/*
 * attach stores a service in a static field, and the next onStartCommand consumes it once. attach
 * must therefore run before this service is started.
 */
package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Puts the attached service in the foreground: both take the foreground under one notification
 * id, then this one stops, leaving the attached service in the foreground.
 */
public class ForegroundService extends Service {
    private static final int NOTIFICATION_ID = 2;
    private static Service sAttached;

    public static void attach(Service service) {
        sAttached = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An empty Notification shared by both services under NOTIFICATION_ID; the foreground test
        // reads this id back.
        Notification notification = new Notification();
        startForeground(NOTIFICATION_ID, notification);
        if (sAttached != null) {
            sAttached.startForeground(NOTIFICATION_ID, notification);
            sAttached = null;
        }
        stopSelf();
        // The system does not restart this service if it is killed after it stops.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
