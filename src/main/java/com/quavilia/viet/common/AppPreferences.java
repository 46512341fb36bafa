/*
 * The list store of the Vietnamese source: SharedPreferences "MangaViet_preferences", whose
 * FAVORITES, DOWNLOAD and RECENT lists hold titles joined with "\u201a\u2017\u201a" (RootActivity
 * counts the favourites from it), and the "removeads" flag.
 */
package com.quavilia.viet.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPreferences {
    static final String NAME = "MangaViet_preferences";
    static final String SEPARATOR = "\u201a\u2017\u201a";
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public ArrayList<String> getStringList(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), SEPARATOR)));
    }

    public void putStringList(String key, List<String> list) {
        prefs.edit().putString(key, TextUtils.join(SEPARATOR, list)).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void clearAll() {
        prefs.edit().clear().apply();
    }
}
