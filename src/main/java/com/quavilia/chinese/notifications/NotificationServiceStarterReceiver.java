/*
 * Whenever this receiver gets any broadcast, it registers the repeating notification alarm again,
 * but only while the notification setting is enabled.
 */
package com.quavilia.chinese.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavilia.chinese.common.AppPrefs;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppPrefs.isNotificationAlarmEnabled(context)) {
            NotificationEventReceiver.scheduleAlarm(context);
        }
    }
}
