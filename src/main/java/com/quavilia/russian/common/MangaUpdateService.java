/*
 * Checks favourite manga for updates in a background service. Each title in the intent's FAVORITES
 * list that MangaStorage says needs an update is passed to a thread pool, which calls
 * AppConfig.checkForUpdates for it. The handler then waits up to five minutes for the checks
 * before returning.
 */
package com.quavilia.russian.common;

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
            // Multiple threads processing
            ThreadPoolExecutor pool = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            // With an unbounded queue the pool never grows past its two core threads, so at most
            // two checks run at once. If the extra is absent, the null list throws, and the outer
            // catch handles it.
            for (String mFavorite : intent.getStringArrayListExtra("FAVORITES")) {
                if (MangaStorage.needsUpdate(mFavorite)) {
                    final String favorite = mFavorite;
                    pool.execute(
                            new Runnable() {
                                @Override
                                public void run() {
                                    AppConfig.checkForUpdates(favorite);
                                }
                            }
                    );
                }
            }
            // shutdown lets queued checks finish while accepting no new ones. awaitTermination
            // then blocks the handler for up to five minutes.
            pool.shutdown();
            pool.awaitTermination(5, TimeUnit.MINUTES);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
