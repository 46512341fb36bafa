package com.quavilia.russian.notifications;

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

import com.quavilia.russian.activity.MainActivity;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.MangaStorage;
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
        Intent i = new Intent(context, NotificationIntentService.class);
        i.setAction("ACTION_START");
        return i;
    }

    public static Intent createDeleteIntent(Context context) {
        Intent i = new Intent(context, NotificationIntentService.class);
        i.setAction("ACTION_DELETE");
        return i;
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
                handleDelete(intent);
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void handleDelete(Intent intent) {

    }

    private void showNewChaptersNotification(){
        AppConfig.init(this);
        if(AppConfig.isNotificationEnabled(NotificationIntentService.this)) {

            // filled from several worker threads
            final List<String> newChapters = Collections.synchronizedList(new ArrayList<String>());

            try {
                ThreadPoolExecutor executor = new ThreadPoolExecutor(3, Integer.MAX_VALUE,
                        1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
                for (final String mangaName : AppConfig.getInstance(NotificationIntentService.this).getList("FAVORITES")) {
                    if (MangaStorage.load(mangaName) != null) {
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {

                                if(AppConfig.checkForUpdates(mangaName)){
                                    newChapters.add(mangaName);
                                }
                            }
                        });
                    }
                }
                executor.shutdown();
                executor.awaitTermination(1, TimeUnit.MINUTES);
            }catch (InterruptedException exc){
                exc.printStackTrace();
            }


            if(newChapters.size()!=0) {

                String str;
                synchronized (newChapters) {
                    str = TextUtils.join(", ", newChapters);
                }

                NotificationCompat.Builder b = new NotificationCompat.Builder(this);
                b.setContentTitle(getString(R.string.app_name) + ": " + getString(R.string.new_chapters_msg))
                        .setAutoCancel(true)
                        .setColor(Color.parseColor("#E5FFCC"))
                        .setContentText(str)
                        .setSmallIcon(R.mipmap.ic_launcher);

                Intent openIntent = new Intent(NotificationIntentService.this, MainActivity.class);
                openIntent.putExtra("Notification", true);

                b.setContentIntent(PendingIntent.getActivity(NotificationIntentService.this, 1, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                b.setDeleteIntent(NotificationEventReceiver.buildDeletePendingIntent((NotificationIntentService.this)));

                NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mgr.notify(1, b.build());
            }
        }

    }
}
