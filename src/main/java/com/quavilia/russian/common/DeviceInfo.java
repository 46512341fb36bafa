/*
 * The identifier of this device that goes with an upload of the user's lists.
 */
package com.quavilia.russian.common;

import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {

    public static String getInfo(Context context) {
        return String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
