/*
 * Runs while the app is in the background (AppLifecycleAdManager starts it when the app's screens are
 * hidden and stops it when one comes back): it keeps the download queue going and, when the lists
 * changed, uploads the signed-in user's backup of them.
 */
package com.quavilia.turkish.common;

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
                    AppSettings.init(context);
                    AppSettings.processQueue();
                    String email = context.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE).getString("Email", "");
                    if (!email.isEmpty() && (AppSettings.listsChanged || AppSettings.downloadsChanged))
                        AppSettings.syncUserData(email, DeviceId.get(context));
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
