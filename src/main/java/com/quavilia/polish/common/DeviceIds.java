/*
 * The device's id that goes with an uploaded backup: Android's ANDROID_ID.
 */
package com.quavilia.polish.common;

import android.content.Context;
import android.provider.Settings;

public class DeviceIds {

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
