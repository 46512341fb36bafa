/*
 * The identifier of this device that goes with an upload of the backup.
 */
package com.quavilia.spanish.common;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {

    public static String collectData(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
