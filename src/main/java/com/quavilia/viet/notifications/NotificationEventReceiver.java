/*
 * Schedules a repeating alarm whose broadcast comes back to this receiver, and turns that
 * broadcast, or the broadcast sent when the update notification is dismissed, into a wakeful start
 * of NotificationIntentService. schedule and cancelAlarm both build their PendingIntent through
 * createStartIntent, so the cancel matches exactly what was registered. createDeleteIntent is
 * given to the notification builder. onReceive maps each action string to the service intent of
 * the same purpose.
 */
package com.quavilia.viet.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {


    // repeat the alarm every 3 hours
    private static final int ALARM_MANAGER_INTERVAL_MILLIS = 1000 * 60 * 60 * 3;

    public static void schedule(Context applicationContext) {
        final AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);

        final PendingIntent pendingIntent = createStartIntent(applicationContext);
        // Built from the current time, so the first alarm fires right away and then repeats from
        // there.
        final long triggerTimeMillis = toMillis(new Date());

        // AlarmManager replaces an alarm that has an equal PendingIntent, so calling schedule
        // again re-arms the one alarm instead of adding another.
        alarmManager.setRepeating(0, triggerTimeMillis, ALARM_MANAGER_INTERVAL_MILLIS, pendingIntent);
    }

    public static void cancelAlarm(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final PendingIntent pendingIntent = createStartIntent(context);

        // cancel the alarm
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Passes the Date through a Calendar only to read it back, so the result equals the Date's own
     * epoch milliseconds.
     */
    private static long toMillis(Date date) {
        Calendar alarmStartTime = Calendar.getInstance();

        alarmStartTime.setTime(date);

        return alarmStartTime.getTimeInMillis();
    }


    /**
     * Same component, action and request code on every call, so schedule and cancelAlarm get
     * matching PendingIntents, and FLAG_UPDATE_CURRENT keeps a single one.
     */
    private static PendingIntent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);

        intent.setAction("ACTION_START_NOTIFICATION_SERVICE");

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses the same request code 0 as the start intent, but the different action makes it a
     * separate PendingIntent.
     */
    public static PendingIntent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationEventReceiver.class);

        intent.setAction("ACTION_DELETE_NOTIFICATION");

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Stays null for any other action, and then no service is started.
        Intent startIntent = null;
        if("ACTION_START_NOTIFICATION_SERVICE".equals(action)) {

            Log.i(getClass().getSimpleName(), "onReceive from alarm, starting notification service");
            // start the notification service to actually handle the event
            startIntent = NotificationIntentService.createStartIntent(context);

        } else if("ACTION_DELETE_NOTIFICATION".equals(action)){
            Log.i(getClass().getSimpleName(), "onReceive delete notification action, starting notification service to handle delete");
            startIntent = NotificationIntentService.createDeleteIntent(context);
        }
        if(startIntent != null) {
            // Holds a wake lock until the service calls completeWakefulIntent on this intent.
            startWakefulService(context, startIntent);
        }
    }

}
