/*
 * Runs while the app is in the background (AppLifecycleHandler starts it when the app's screens
 * are hidden and stops it when one comes back): it uploads the signed-in user's backup of the
 * lists to the app server.
 */
package com.quavilia.russian.common;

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
                    AppConfig.init(context);
                    String email = context.getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE).getString("Email", "");
                    if (!email.isEmpty())
                        AppConfig.uploadUserData(email, DeviceInfo.getInfo(context));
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
