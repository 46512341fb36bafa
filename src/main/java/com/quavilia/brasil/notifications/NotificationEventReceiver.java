/*
 * Schedules a wake-up alarm that fires now and then every three hours, and turns its broadcasts
 * into wakeful starts of NotificationIntentService. When a notification is dismissed, the same
 * path starts the service with a delete action. The alarm broadcast targets this receiver with the
 * start action, and onReceive maps each known action to the matching service intent. Broadcasts
 * with any other action are ignored. Scheduling and cancelling both build their PendingIntent
 * through createStartIntent, so cancel matches the scheduled alarm.
 */
package com.quavilia.brasil.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {

    public static void scheduleNotifications(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pIntent = createStartIntent(context);
        Date time = new Date();
        // The first trigger is the current time, so a check runs at once, then every 10,800,000 ms
        // (3 × 3,600,000).
        am.setRepeating(
                AlarmManager.RTC_WAKEUP,
                toMillis(time),
                AlarmManager.INTERVAL_HOUR * 3,
                pIntent
        );
    }

    public static void cancelNotifications(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling only works because the PendingIntent is equal to the one scheduled: same
        // class, action and request code 0.
        am.cancel(createStartIntent(context));
    }


    /**
     * Converting through Calendar gives the same epoch millis as the date itself.
     */
    private static long toMillis(Date date) {
        Calendar cDefault = Calendar.getInstance();
        cDefault.setTime(date);

        return cDefault.getTimeInMillis();
    }

    private static PendingIntent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction("ACTION_START_NOTIFICATION_SERVICE");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);
        // The request code 0 is shared with the start intent, but the different action keeps the
        // two PendingIntents distinct.
        intent.setAction("ACTION_DELETE_NOTIFICATION");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Intent serviceIntent = null;
        if ("ACTION_START_NOTIFICATION_SERVICE".equals(action)) {
            Log.i(getClass().getSimpleName(), "onReceive from alarm, starting notification service");
            serviceIntent = NotificationIntentService.createStartIntent(context);
        } else if ("ACTION_DELETE_NOTIFICATION".equals(action)) {
            Log.i(getClass().getSimpleName(), "onReceive delete notification action, starting notification service to handle delete");
            serviceIntent = NotificationIntentService.createDeleteIntent(context);
        }

        if (serviceIntent != null) {
            // This holds a wake lock until the service calls completeWakefulIntent with the same
            // intent.
            startWakefulService(context, serviceIntent);
        }
    }

}
