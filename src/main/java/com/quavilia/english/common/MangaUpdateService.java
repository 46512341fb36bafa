/*
 * Checks each favorite name passed in the intent's "FAVORITES" extra and runs
 * MangaUtils.updateChapters on a small thread pool for those that MangaStore says need an update.
 * It then waits a bounded time for that work to finish.
 */
package com.quavilia.english.common;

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
    protected void onHandleIntent(final Intent intent) {
        try {
            // With an unbounded queue the pool never grows past its 2 core threads, so at most two
            // updates run at once.
            ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                    2, Integer.MAX_VALUE, 1, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>());
            // A missing extra makes this throw, and the catch below swallows it.
            for (final String favorite : intent.getStringArrayListExtra("FAVORITES")) {
                if (MangaStore.needsUpdate(favorite)) {
                    threadPoolExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            MangaUtils.updateChapters(favorite);
                        }
                    });
                }
            }
            threadPoolExecutor.shutdown();
            // Waits at most five minutes. Tasks still running after that are not cancelled.
            threadPoolExecutor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
