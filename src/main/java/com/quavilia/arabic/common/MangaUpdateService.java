/*
 * Handles one intent by checking each title in its FAVORITES list with
 * DownloadRunnable.shouldUpdate and queueing AppPrefs.updateManga for the accepted ones on a
 * thread pool. It then waits for the queued updates to finish, or up to five minutes, before
 * returning.
 */
package com.quavilia.arabic.common;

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
            // With an unbounded queue, the pool never grows past its two core threads, so at most
            // two updates run at once.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

            for (final String title : intent.getStringArrayListExtra("FAVORITES")) {
                if (DownloadRunnable.shouldUpdate(title)) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            AppPrefs.updateManga(title);
                        }
                    });
                }
            }

            // shutdown lets the queued tasks finish while accepting no new ones. awaitTermination
            // blocks the service thread so the service does not end first.
            executor.shutdown();
            executor.awaitTermination(5, TimeUnit.MINUTES);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
