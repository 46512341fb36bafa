/*
 * Runs on the IntentService worker thread when NotificationEventReceiver forwards an alarm or a
 * notification dismissal. For an alarm, it checks every favourite that MangaRepository reports as
 * available for new chapters, running the checks in parallel. It then posts a single notification
 * listing the favourites that have new chapters; tapping it opens MainActivity, and dismissing it
 * broadcasts a delete action back to the receiver. Whatever the action, the wake lock taken by the
 * receiver is released once handling ends.
 */
package com.quavilia.french.notifications;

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

import com.quavilia.french.activity.MainActivity;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.MangaRepository;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    public static Intent createStartIntent(Context context) {
        Intent intent=new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_START");
        return intent;
    }

    public static Intent createDeleteIntent(Context context) {
        Intent intent=new Intent(context, NotificationIntentService.class);
        intent.setAction("ACTION_DELETE");
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(getClass().getSimpleName(), "onHandleIntent, started handling a notification event");
        try {
            String action = intent.getAction();
            if ("ACTION_START".equals(action)) {
                showNewChaptersNotification();
            }
            if ("ACTION_DELETE".equals(action)) {
                handleDeleteAction(intent);
            }
        }
        finally {
            // This sits in finally so the wake lock acquired by startWakefulService is released
            // even when the check throws; without it the device would stay awake.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleDeleteAction(Intent intent) {
    }

    private void showNewChaptersNotification() {
        if(AppPrefs.canCheckNewChapters(this)) {
            // filled from several worker threads
            final List<String> newChapters = Collections.synchronizedList(new ArrayList<String>());
            try {
                // Because the queue is unbounded, the pool never grows past its three core
                // threads, so at most three favourites are checked at once and the rest wait in
                // the queue.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(3, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
                ArrayList<String> favorites = AppPrefs.getInstance(this).getStringList("FAVORITES");
                for (final String favorite : favorites) {
                    if(MangaRepository.isAvailable(favorite)) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (AppPrefs.hasNewChapters(favorite)) {
                                    newChapters.add(favorite);
                                }
                            }
                        });
                    }
                }
                // shutdown lets queued checks finish while accepting no new ones. awaitTermination
                // then blocks this thread for up to one minute, so the list is read after the
                // checks run rather than while it is still empty.
                executor.shutdown();
                executor.awaitTermination(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(newChapters.size() != 0) {
                String newMsg;
                // Iterating a synchronized list, as join does, needs the list's own lock, because
                // a check that outlived the one-minute wait could still be adding to it.
                synchronized (newChapters) {
                    newMsg = TextUtils.join(", ", newChapters);
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setContentTitle(getString(R.string.app_name) + ": " + getString(R.string.new_chapters_msg))
                        .setAutoCancel(true)
                        .setColor(Color.parseColor("#E5FFCC"))
                        .setContentText(newMsg)
                        .setSmallIcon(R.mipmap.ic_launcher);
                NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Intent resultNotificationIntent = new Intent(this, MainActivity.class);
                resultNotificationIntent.putExtra("Notification", true);
                // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                // MainActivity. The Notification extra marks the launch as coming from this
                // notification.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, resultNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setDeleteIntent(NotificationEventReceiver.createDeletePendingIntent(this));
                // The fixed id 1 means each new result replaces the previous notification instead
                // of stacking another, and auto-cancel removes it once tapped.
                notificationMgr.notify(1, notificationBuilder.build());
            }
        }
    }
}
