/*
 * Refreshes the given favourites from the site on two worker threads, waiting up to five minutes:
 * those with new chapters get them stored and are marked as new.
 */
package com.quavilia.turkish.common;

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
        AppSettings.init(this);
        try {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            for (final String title : intent.getStringArrayListExtra("FAVORITES")) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        AppSettings.hasNewChapters(title);
                    }
                });
            }
            executor.shutdown();
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
