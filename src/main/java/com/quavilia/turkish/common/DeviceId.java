/*
 * The identifier of this device that goes with an upload of the backup.
 */
package com.quavilia.turkish.common;

import android.content.Context;
import android.provider.Settings;

public class DeviceId {

    public static String get(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
