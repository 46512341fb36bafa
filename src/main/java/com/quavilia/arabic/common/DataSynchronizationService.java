/*
 * Runs while the app is in the background (AppLifecycleCallbacks starts it when the app's screens
 * are hidden and stops it when one comes back): it takes up the downloads that were not finished.
 */
package com.quavilia.arabic.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DataSynchronizationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppPrefs.prepareStorage(this);
        // the downloads that were not finished (e.g. before the app was restarted) go on
        for (String name : AppPrefs.getInstance(this).getList("DOWNLOAD")) {
            MangaItem manga = MangaStorage.load(name);
            if (manga != null && manga.isDownloading)
                AppPrefs.queueDownload(name);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
