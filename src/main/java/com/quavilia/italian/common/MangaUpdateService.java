/*
 * Refreshes the favourite titles (the "FAVORITES" extra) from the site, two at a time, and marks the
 * ones with new chapters (AppConfig.hasNewChapters); a title whose download is queued or running is left
 * alone, since the download worker writes the same stored manga.
 */
package com.quavilia.italian.common;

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
        AppConfig.initialize(this);
        try {
            ExecutorService pool = Executors.newFixedThreadPool(2);
            for (final String title : intent.getStringArrayListExtra("FAVORITES")) {
                if (!AppConfig.isQueued(title) && !AppConfig.isDownloading(title)) {
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            AppConfig.hasNewChapters(title);
                        }
                    });
                }
            }
            pool.shutdown();
            pool.awaitTermination(5, TimeUnit.MINUTES);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
