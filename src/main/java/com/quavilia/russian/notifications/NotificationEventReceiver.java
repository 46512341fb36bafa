/*
 * The alarm of the new-chapter notifications: every three hours, the first one three hours after it
 * is set (the app itself updates the favorites when it starts), it starts NotificationIntentService;
 * the notification's delete intent comes here too. Both reach this receiver by explicit intents.
 */
package com.quavilia.russian.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {

    public static void setupAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pIntent = buildStartPendingIntent(context);

        manager.setRepeating(AlarmManager.RTC_WAKEUP, toMillis(new Date()) + 3 * 60 * 60 * 1000, 3 * 60 * 60 * 1000, pIntent);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pIntent = buildStartPendingIntent(context);

        manager.cancel(pIntent);
    }

    private static long toMillis(Date date) {


        Calendar c = Calendar.getInstance();
        c.setTime(date);

        return c.getTimeInMillis();
    }

    private static PendingIntent buildStartPendingIntent(Context context) {
        Intent i = new Intent(context, NotificationEventReceiver.class);
        i.setAction("ACTION_START_NOTIFICATION_SERVICE");

        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent buildDeletePendingIntent(Context context) {
        Intent i = new Intent(context, NotificationEventReceiver.class);
        i.setAction("ACTION_DELETE_NOTIFICATION");

        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent serviceIntent = null;

        if ("ACTION_START_NOTIFICATION_SERVICE".equals(action)) {
            Log.i(getClass().getSimpleName(), "onReceive from alarm, starting notification service");
            serviceIntent = NotificationIntentService.createStartIntent(context);
        }

        if ("ACTION_DELETE_NOTIFICATION".equals(action)) {
            Log.i(getClass().getSimpleName(), "onReceive delete notification action, starting notification service to handle delete");
            serviceIntent = NotificationIntentService.createDeleteIntent(context);
        }

        if (serviceIntent != null) {
            startWakefulService(context, serviceIntent);
        }
    }
}
