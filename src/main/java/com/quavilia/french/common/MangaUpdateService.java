/*
 * Refreshes the chapter lists of the favourite titles (extra "FAVORITES") from the site, two at a
 * time, waiting up to five minutes for them; a favourite with new chapters is marked new.
 */
package com.quavilia.french.common;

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
        AppPrefs.prepareChapter(this);
        try {
            ExecutorService pool = Executors.newFixedThreadPool(2);
            for (final String title : intent.getStringArrayListExtra("FAVORITES")) {
                if (MangaRepository.isAvailable(title)) {
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            AppPrefs.hasNewChapters(title);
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
