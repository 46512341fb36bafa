/*
 * Identifies this device to the backup server: the Android id, or "unknown" when the device gives none.
 */
package com.quavilia.brasil.common;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null || id.isEmpty() ? "unknown" : id;
    }
}
