/*
 * Runs while the app is in the background (AppLifecycleHandler starts it when the app's screens are
 * hidden and stops it when one comes back): it keeps the download queue going and, when the lists
 * changed, uploads the signed-in user's backup of them.
 */
package com.quavilia.spanish.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class DataSynchronizationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppSettings.refreshSettings(context);
                    AppSettings.processQueue();
                    String email = context.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE).getString("Email", "");
                    if (!email.isEmpty() && (AppSettings.favoritesChanged || AppSettings.downloadsChanged))
                        AppSettings.uploadSyncData(email, DeviceUtil.collectData(context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
