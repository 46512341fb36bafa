/*
 * The source's lists (FAVORITES, DOWNLOAD, RECENT: titles, newest first) in SharedPreferences
 * "MangaOnline_preferences", each joined with "\u201a\u2017\u201a", the store that RootActivity
 * counts this source's favourites from.
 */
package com.quavilia.english.common;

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
        prefs = context.getSharedPreferences("MangaOnline_preferences", Context.MODE_PRIVATE);
    }

    public ArrayList<String> getStringList(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), SEPARATOR)));
    }

    public void putStringList(String key, List<String> list) {
        prefs.edit().putString(key, TextUtils.join(SEPARATOR, list)).apply();
    }
}
