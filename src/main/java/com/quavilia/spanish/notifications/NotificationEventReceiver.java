package com.quavilia.spanish.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/** The new-chapter alarm: every three hours from now it starts NotificationIntentService. */
public class NotificationEventReceiver extends WakefulBroadcastReceiver {

    public static void setupAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3 * 60 * 60 * 1000, startPendingIntent(context));
    }

    public static void cancelAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(startPendingIntent(context));
    }

    private static PendingIntent startPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class).setAction("ACTION_START_NOTIFICATION_SERVICE");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent deletePendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class).setAction("ACTION_DELETE_NOTIFICATION");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ACTION_START_NOTIFICATION_SERVICE".equals(intent.getAction()))
            startWakefulService(context, new Intent(context, NotificationIntentService.class).setAction("ACTION_START"));
        else if ("ACTION_DELETE_NOTIFICATION".equals(intent.getAction()))
            startWakefulService(context, new Intent(context, NotificationIntentService.class).setAction("ACTION_DELETE"));
    }
}
