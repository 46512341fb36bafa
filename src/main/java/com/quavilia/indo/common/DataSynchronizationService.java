/*
 * Runs while the app is in the background (AppLifecycleObserver starts it when the app's screens are hidden
 * and stops it when one comes back): it takes up the downloads that were started and not finished.
 */
package com.quavilia.indo.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DataSynchronizationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppSettings.init(this);
        for (String title : AppSettings.getInstance(this).getStringList("DOWNLOAD")) {
            MangaEntry manga = MangaStorage.loadManga(title);
            if (manga != null && manga.downloading)
                AppSettings.enqueue(title);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
