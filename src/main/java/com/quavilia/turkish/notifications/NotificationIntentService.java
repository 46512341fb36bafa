package com.quavilia.turkish.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.quavilia.manga_reader.R;
import com.quavilia.turkish.activity.MainActivity;
import com.quavilia.turkish.common.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Started by the alarm: looks for new chapters of the favourites and posts notification 1, which opens Favourites. */
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super(NotificationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if ("ACTION_START".equals(intent.getAction()) && AppSettings.isNotificationEnabled(this))
                notifyNewChapters();
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void notifyNewChapters() {
        AppSettings.init(this);
        final List<String> updated = Collections.synchronizedList(new ArrayList<String>());
        try {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            for (final String title : AppSettings.database(this).getStringList("FAVORITES")) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.hasNewChapters(title))
                            updated.add(title);
                    }
                });
            }
            executor.shutdown();
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (updated.isEmpty())
            return;
        String titles;
        synchronized (updated) {
            titles = TextUtils.join(", ", updated);
        }

        Intent open = new Intent(this, MainActivity.class).putExtra("Notification", true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name) + ": " + getString(R.string.new_chapters_msg))
                .setContentText(titles)
                .setAutoCancel(true)
                .setColor(Color.parseColor("#E5FFCC"))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(PendingIntent.getActivity(this, 1, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(NotificationEventReceiver.deletePendingIntent(this));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
    }
}
