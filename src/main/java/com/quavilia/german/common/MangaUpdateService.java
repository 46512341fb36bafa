/*
 * Refreshes each favorite manga named in the intent that MangaStorage.isUpdatable accepts, running
 * AppStorage.updateManga for each one on a thread pool. onHandleIntent blocks for up to five
 * minutes waiting on those updates, and any exception is printed.
 */
package com.quavilia.german.common;

import android.app.IntentService;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MangaUpdateService extends IntentService {
    public MangaUpdateService() {
        super(MangaUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        try {
            // Because the LinkedBlockingQueue is unbounded, the pool never grows past its two core
            // threads, so at most two updates run at once and the rest wait in the queue.
            ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, Integer.MAX_VALUE,
                    1, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>());
            // A missing extra gives null, and the loop then throws into the catch below.
            List<String> favorites = workIntent.getStringArrayListExtra("FAVORITES");
            for (final String manga : favorites) {
                if (MangaStorage.isUpdatable(manga)) {
                    threadPoolExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            AppStorage.updateManga(manga);
                        }
                    });
                }
            }
            // shutdown lets queued updates run but accepts no new ones; awaitTermination blocks
            // for up to five minutes, and the method returns after that even if updates are still
            // running.
            threadPoolExecutor.shutdown();
            threadPoolExecutor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
