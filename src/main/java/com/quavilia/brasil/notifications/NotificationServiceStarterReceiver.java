package com.quavilia.brasil.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavilia.brasil.common.MangaUtils;

/**
 * Sets the alarm that starts the notification checking service, if notifications are enabled.
 */
public final class NotificationServiceStarterReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (MangaUtils.isNotificationEnabled(context)) {
      NotificationEventReceiver.scheduleNotifications(context);
    }
  }
}
