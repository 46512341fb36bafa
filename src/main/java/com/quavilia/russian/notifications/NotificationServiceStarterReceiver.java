package com.quavilia.russian.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavilia.russian.common.AppConfig;

public final class NotificationServiceStarterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppConfig.isNotificationEnabled(context)) {
            NotificationEventReceiver.setupAlarm(context);
        }
    }
}
