package com.quavilia.polish.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavilia.polish.common.AppConfig;

/** Sets the new-chapters alarm again after the device boots, when notifications are on. */
public final class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppConfig.isNotificationEnabled(context)) {
            NotificationEventReceiver.startAlarm(context);
        }
    }
}
