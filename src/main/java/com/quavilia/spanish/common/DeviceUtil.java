/*
 * The identifier of this device that goes with an upload of the backup.
 */
package com.quavilia.spanish.common;

import android.app.Activity;
import android.provider.Settings;

public class DeviceUtil {

    public static String collectData(Activity activity) {
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
