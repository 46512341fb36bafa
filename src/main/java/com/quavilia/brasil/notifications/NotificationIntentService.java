/*
 * Handles the service intents built by NotificationEventReceiver one at a time on the
 * IntentService worker thread. The start action checks each supported favorite for new chapters,
 * with up to three checks in parallel, and posts one notification listing the slugs that have
 * updates. The delete action does nothing. The receiver's wake lock is released after every
 * intent.
 */
package com.quavilia.brasil.notifications;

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

import com.quavilia.brasil.activity.MainActivity;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUtils;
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
    Intent intent = new Intent(context, NotificationIntentService.class);
    intent.setAction("ACTION_START");
    return intent;
  }

  public static Intent createDeleteIntent(Context context) {
    Intent intent = new Intent(context, NotificationIntentService.class);
    intent.setAction("ACTION_DELETE");
    return intent;
  }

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
      // This is in finally so the receiver's wake lock is released even if a check throws.
      WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
  }

  private void handleDelete(Intent intent) {
    // Dismissing the notification needs no handling.
  }

  private void notifyNewChapters() {
    // When offline, nothing is checked and no notification is posted.
    if (!MangaUtils.isNetworkConnected(this)) {
      return;
    }

    // Filled from several worker threads at once
    final List<String> newChapters = Collections.synchronizedList(new ArrayList<String>());
    try {
      // With an unbounded queue, the pool never grows past its three core threads, so at most
      // three checks run at once.
      ThreadPoolExecutor executor = new ThreadPoolExecutor(3, Integer.MAX_VALUE, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
      ArrayList<String> favorites = MangaUtils.getInstance(this).getStringList("FAVORITES");
      for (final String slug : favorites) {
        if (MangaRepository.isSupported(slug)) {
          Runnable worker = new Runnable() {
            @Override
            public void run() {
              boolean hasNewUpdate = MangaUtils.checkChapterUpdate(slug);
              if (hasNewUpdate) {
                newChapters.add(slug);
              }
            }
          };
          executor.execute(worker);
        }
      }

      executor.shutdown();
      // This waits at most one minute. Slugs from checks still running then are missing from the
      // notification.
      executor.awaitTermination(1, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      // On interrupt, the method still notifies about whatever was collected.
      e.printStackTrace();
    }

    if (newChapters.size() == 0) {
      return;
    }

    //send notification
    String content;
    // Iterating a synchronized list requires holding its lock, and join iterates while workers may
    // still be adding. Slugs "a" and "b" give the content "a, b".
    synchronized (newChapters) {
      content = TextUtils.join(", ", newChapters);
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    builder.setContentTitle(getString(R.string.app_name) + ": " + getString(R.string.new_chapters_msg))
            .setAutoCancel(true)
            .setColor(Color.parseColor("#E5FFCC"))
            .setContentText(content)
            .setSmallIcon(R.mipmap.ic_launcher);

    //Creates an explicit intent for an Activity in your app
    Intent resultIntent = new Intent(this, MainActivity.class);
    resultIntent.putExtra("Notification", true);

    // With FLAG_UPDATE_CURRENT, an existing PendingIntent with request code 1 keeps the new
    // extras.
    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.setContentIntent(resultPendingIntent);
    // Dismissing sends ACTION_DELETE_NOTIFICATION to the receiver, which starts this service with
    // ACTION_DELETE.
    builder.setDeleteIntent(NotificationEventReceiver.createDeleteIntent(this));

    // The fixed id 1 means each new notification replaces the previous one.
    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Builds the notification and issues it.
    mNotifyMgr.notify(1, builder.build());
  }
}
