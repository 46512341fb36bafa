/*
 * Refreshes the favourite titles (intent extra FAVORITES) from the site, two at a time, and marks the ones
 * with new chapters; it waits up to five minutes for them.
 */
package com.quavilia.indo.common;

import android.app.IntentService;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MangaUpdateService extends IntentService {
    public MangaUpdateService() {
        super(MangaUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppSettings.init(this);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        for (final String title : intent.getStringArrayListExtra("FAVORITES")) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    AppSettings.hasNewChapters(title);
                }
            });
        }
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
