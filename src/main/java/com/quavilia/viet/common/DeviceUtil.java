/*
 * The device's Android id, sent along with the backup so that the server knows which device
 * uploaded it.
 */
package com.quavilia.viet.common;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
