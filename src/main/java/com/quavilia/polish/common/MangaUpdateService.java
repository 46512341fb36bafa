/*
 * Refreshes each favourite title (given as the FAVORITES extra) from the site and marks the ones
 * that have new chapters, two at a time, waiting up to five minutes for them to finish. Titles
 * that are being downloaded are left to the download worker, which writes the same stored manga.
 */
package com.quavilia.polish.common;

import android.app.IntentService;
import android.content.Intent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MangaUpdateService extends IntentService {
    public MangaUpdateService() {
        super(MangaUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            AppConfig.prepare(this);
            ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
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
