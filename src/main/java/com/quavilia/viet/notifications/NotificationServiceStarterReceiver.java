/*
 * Re-arms the repeating update alarm each time its broadcast arrives, as long as AppConfig reports
 * that notifications are enabled. Otherwise it neither schedules nor cancels anything.
 */
package com.quavilia.viet.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavilia.viet.common.AppConfig;

/**
 * Schedules the notification alarm when notifications are enabled.
 */
public final class NotificationServiceStarterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppConfig.isNotificationEnabled(context)){
            NotificationEventReceiver.schedule(context);
        }
    }
}
