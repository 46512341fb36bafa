package com.quavilia.polish.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {
    // the alarm's action names this source, so that it wakes no other source's receiver
    private static final String ACTION_START = "com.quavilia.polish.ACTION_START_NOTIFICATION_SERVICE";

    /**
     * Sets a repeating alarm that calls this receiver every three hours, starting now.
     */
    public static void startAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3 * 3600 * 1000, createStartPendingIntent(context));
    }

    /**
     * Cancels the alarm.
     */
    public static void cancelAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(createStartPendingIntent(context));
    }

    private static PendingIntent createStartPendingIntent(Context context) {
        Intent i = new Intent(context, NotificationEventReceiver.class);
        i.setAction(ACTION_START);
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_START.equals(intent.getAction())) {
            Log.i(getClass().getSimpleName(), "onReceive from alarm, starting notification service");
            startWakefulService(context, new Intent(context, NotificationIntentService.class));
        }
    }
}
