/*
 * The source's list store: the FAVORITES, RECENT and DOWNLOAD title lists, each kept as one string
 * in "MangaThai_preferences", joined as RootActivity reads it to count this source's favourites.
 */
package com.quavilia.thai.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPreferences {
    private static final String SEPARATOR = "\u201a\u2017\u201a";
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("MangaThai_preferences", Context.MODE_PRIVATE);
    }

    public ArrayList<String> getStringList(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), SEPARATOR)));
    }

    public void putStringList(String key, List<String> list) {
        prefs.edit().putString(key, TextUtils.join(SEPARATOR, list)).apply();
    }
}
