/*
 * The list store of the mangahost (Brasil) source: the FAVORITES, DOWNLOAD and RECENT title lists
 * and the removeads flag, kept in SharedPreferences "MangaBrasil_preferences" with each list joined
 * by "‚‗‚" (RootActivity counts this source's favourites there).
 */
package com.quavilia.brasil.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPreferences {
    static final String NAME = "MangaBrasil_preferences";
    static final String SEPARATOR = "\u201a\u2017\u201a";

    private final SharedPreferences prefs;

    AppPreferences(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public ArrayList<String> getStringList(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), SEPARATOR)));
    }

    public void putStringList(String key, List<String> list) {
        prefs.edit().putString(key, TextUtils.join(SEPARATOR, list)).commit();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    // Empties the whole store (every list and the removeads flag)
    public void clearAll() {
        prefs.edit().clear().commit();
    }
}
