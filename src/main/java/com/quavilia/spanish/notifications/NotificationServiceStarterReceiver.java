package com.quavilia.spanish.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavilia.spanish.common.AppSettings;

/** Sets the new-chapter alarm again after the device booted, when notifications are on. */
public final class NotificationServiceStarterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppSettings.isNotificationEnabled(context))
            NotificationEventReceiver.setupAlarm(context);
    }
}
