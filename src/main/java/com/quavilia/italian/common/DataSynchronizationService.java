/*
 * Runs while the app is in the background (AppLifecycleTracker starts it when the app's screens are
 * hidden and stops it when one comes back): it keeps the download queue going.
 */
package com.quavilia.italian.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DataSynchronizationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppConfig.initialize(this);
        AppConfig.updateQueue();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
