/*
 * Refreshes the favourites given in the "FAVORITES" extra from the site, two at a time, and waits
 * up to five minutes for them; a favourite that the site has new chapters for is marked new.
 */
package com.quavilia.viet.common;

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
        AppConfig.getInstance(this);
        try {
            ThreadPoolExecutor pool = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            for (final String title : intent.getStringArrayListExtra("FAVORITES")) {
                // a title that is being downloaded is left to the download worker, which writes the same stored manga
                if (MangaStore.isSupported(title) && !AppConfig.isQueued(title) && !AppConfig.isDownloading(title)) {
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
