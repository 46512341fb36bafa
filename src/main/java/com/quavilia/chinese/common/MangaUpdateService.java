/*
 * Refreshes each favorite title that needs an update, running the refreshes on a worker pool and
 * waiting up to five minutes for them to finish.
 */
package com.quavilia.chinese.common;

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
			// With an unbounded queue the pool never grows past its two core threads, so at most
			// two refreshes run at once.
			ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
			for (final String title : intent.getStringArrayListExtra("FAVORITES")) {
				if (DownloadRunnable.needsUpdate(title)) {
					threadPoolExecutor.execute(new Runnable() {
						@Override
						public void run() {
							AppPrefs.refreshManga(title);
						}
					});
				}
			}
			threadPoolExecutor.shutdown();
			// shutdown lets queued refreshes finish; the wait ends early once they do, or after
			// five minutes.
			threadPoolExecutor.awaitTermination(5, TimeUnit.MINUTES);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
