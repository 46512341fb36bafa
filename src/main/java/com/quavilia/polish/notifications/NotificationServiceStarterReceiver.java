package com.quavilia.polish.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavilia.polish.common.AppConfig;

/**
 * Sets the new-chapters alarm again after the device boots, when notifications are on and this
 * source is the one chosen in RootActivity (the others' favourites are not on show).
 */
public final class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String source = context.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "");
        if (AppConfig.isNotificationEnabled(context) && source.equalsIgnoreCase("PL")) {
            NotificationEventReceiver.startAlarm(context);
        }
    }
}
