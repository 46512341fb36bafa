/*
 * The lists of the source (FAVORITES, DOWNLOAD, RECENT: manga titles) and its flags, kept in the
 * preferences file "MangaRussian_preferences"; a list is stored as its entries joined with
 * U+201A U+2017 U+201A, the form that RootActivity reads to count the favorites.
 */
package com.quavilia.russian.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppPreferences {
    static final String SEPARATOR = "\u201a\u2017\u201a";
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("MangaRussian_preferences", Context.MODE_PRIVATE);
    }

    public ArrayList<String> getList(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), SEPARATOR)));
    }

    public void putList(String key, List<String> list) {
        prefs.edit().putString(key, TextUtils.join(SEPARATOR, list)).apply();
    }

    public boolean getFlag(String key) {
        return prefs.getBoolean(key, false);
    }

    public void setFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void resetAll() {
        prefs.edit().clear().apply();
    }
}
