/*
 * Reschedules the three-hour chapter-check alarm whenever it receives a broadcast, but only while
 * AppPrefs reports notifications as enabled; otherwise it does nothing.
 */
package com.quavilia.french.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavilia.french.common.AppPrefs;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppPrefs.isNotificationEnabled(context)) {
            NotificationEventReceiver.scheduleRepeatingAlarm(context);
        }
    }
}
