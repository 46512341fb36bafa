/*
 * The source's title lists (FAVORITES, RECENT, DOWNLOAD) in "MangaArab_preferences", each list one
 * string joined with "\u201a\u2017\u201a", as RootActivity reads FAVORITES to count the favourites.
 */
package com.quavilia.arabic.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class AppPreferences {
    private static final String SEPARATOR = "\u201a\u2017\u201a";
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("MangaArab_preferences", Context.MODE_PRIVATE);
    }

    public ArrayList<String> getList(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), SEPARATOR)));
    }

    public void putList(String key, ArrayList<String> list) {
        prefs.edit().putString(key, TextUtils.join(SEPARATOR, list)).apply();
    }
}
