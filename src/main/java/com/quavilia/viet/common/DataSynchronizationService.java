/*
 * Runs while the app is in the background (AppForegroundTracker starts it when the app's screens
 * are hidden and stops it when one comes back): when the lists changed since the last upload, it
 * uploads the signed-in user's backup of them to the app server.
 */
package com.quavilia.viet.common;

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
                    AppConfig.getInstance(context);
                    String email = context.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).getString("Email", "");
                    if (AppConfig.favoritesChanged && !email.isEmpty()) {
                        AppConfig.uploadSettings(email, DeviceUtil.getDeviceId(context));
                        AppConfig.favoritesChanged = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
