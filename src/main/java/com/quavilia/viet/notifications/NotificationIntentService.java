/*
 * Handles notification work on the IntentService worker thread, one intent at a time. A START
 * intent checks every favorite title that MangaStore supports for new chapters, using a small
 * thread pool. If any title has new chapters, it posts one notification that lists them. A DELETE
 * intent does nothing. Every intent releases the wake lock taken by NotificationEventReceiver,
 * whatever happens.
 */
package com.quavilia.viet.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.quavilia.manga_reader.R;
import com.quavilia.viet.activity.MainActivity;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.MangaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(NotificationIntentService.class.getSimpleName());
    }

    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_START");
        return intent;
    }

    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_DELETE");
        return intent;
    }

    /**
     * Runs off the main thread. The finally block releases the wake lock even if the update check
     * throws, so the device is not kept awake.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(getClass().getSimpleName(), "onHandleIntent, started handling a notification event");
        try {
            String action = intent.getAction();
            if ("ACTION_START".equals(action)) {
                notifyNewChapters();
            }

            if ("ACTION_DELETE".equals(action)) {
                handleDelete(intent);
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    // nothing to do when the notification is dismissed
    private void handleDelete(Intent intent) {
    }

    private void notifyNewChapters() {
        // When AppConfig refuses the update check, the method returns without checking titles or
        // posting anything.
        if (AppConfig.canCheckForUpdates(this)) {
            // filled from several worker threads
            final List<String> newChapters = Collections.synchronizedList(new ArrayList<String>());
            try {
                // At most 3 checks run at once. With an unbounded LinkedBlockingQueue, extra tasks
                // wait in the queue instead of creating new threads, so the maximum pool size is
                // never reached.
                ThreadPoolExecutor pool = new ThreadPoolExecutor(3, Integer.MAX_VALUE,
                        1L, TimeUnit.MINUTES,
                        new LinkedBlockingQueue<Runnable>());
                for (final String title : AppConfig.getInstance(this)
                        .getStringList("FAVORITES")) {
                    // Titles MangaStore does not support are skipped and never queued.
                    if (MangaStore.isSupported(title)) {
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (AppConfig.hasNewChapters(title)) {
                                    newChapters.add(title);
                                }
                            }
                        });
                    }
                }
                pool.shutdown();
                // shutdown lets the queued checks finish. The wait is capped at one minute, and
                // its result is ignored, so after a timeout the method goes on with the titles
                // found so far.
                pool.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Nothing is posted when no favorite has new chapters.
            if (newChapters.size() != 0) {
                String info;
                // TextUtils.join iterates the list, so it takes the list's own lock. For example,
                // ["A", "B"] gives "A, B".
                synchronized (newChapters) {
                    info = TextUtils.join(", ", newChapters);
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder
                        .setContentTitle(getString(R.string.app_name) + ": " + getString(R.string.new_chapters_msg))
                        .setAutoCancel(true)
                        .setColor(Color.parseColor("#E5FFCC"))
                        .setContentText(info)
                        .setSmallIcon(R.mipmap.ic_launcher);

                Intent openIntent = new Intent(this, MainActivity.class);
                openIntent.putExtra("Notification", true);
                // Tapping opens MainActivity with a boolean "Notification" extra. Request code 1
                // keeps this PendingIntent apart from the receiver's broadcasts.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentIntent(contentIntent);

                // Dismissing the notification sends ACTION_DELETE_NOTIFICATION to
                // NotificationEventReceiver, which comes back here as ACTION_DELETE.
                builder.setDeleteIntent(NotificationEventReceiver.createDeleteIntent(this));

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 1 means each new result replaces the last notification instead of
                // stacking another one.
                notificationManager.notify(1, builder.build());
            }
        }
    }
}
