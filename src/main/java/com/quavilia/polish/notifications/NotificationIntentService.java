package com.quavilia.polish.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.quavilia.manga_reader.R;
import com.quavilia.polish.activity.MainActivity;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.MangaRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Started by the alarm: refreshes the stored favourites from the site and posts notification 1,
 * naming those with new chapters, which opens Favourites.
 */
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (AppConfig.isNotificationEnabled(this)) {
                showNewChaptersNotification();
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void showNewChaptersNotification() {
        // filled from several worker threads
        final List<String> newChapters = Collections.synchronizedList(new ArrayList<String>());
        try {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            for (final String favorite : AppConfig.getInstance(this).getList("FAVORITES")) {
                if (MangaRepository.getManga(favorite) != null) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.hasNewChapters(favorite)) {
                                newChapters.add(favorite);
                            }
                        }
                    });
                }
            }
            executor.shutdown();
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (newChapters.isEmpty()) {
            return;
        }
        String content;
        synchronized (newChapters) {
            content = TextUtils.join(", ", newChapters);
        }
        Intent open = new Intent(this, MainActivity.class);
        open.putExtra("Notification", true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name) + ": " + getString(R.string.new_chapters_msg))
                .setAutoCancel(true)
                .setColor(Color.parseColor("#E5FFCC"))
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(PendingIntent.getActivity(this, 1, open, PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, builder.build());
    }
}
