/*
 * Wraps a single private SharedPreferences file, opened under a fixed name, behind typed getters
 * and setters. The handle lives in a static field that every constructor call reassigns, so the
 * static edit() works only after at least one instance has been built. Getters fall back to 0, 0f,
 * false or the default string when a key is absent. Setters reject a null key and persist with
 * apply(), which updates memory at once and writes to disk in the background. String lists are
 * kept as one string joined with a fixed separator.
 */
package com.quavilia.chinese.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AppPreferences {
    private static String defaultString = "";
    private static SharedPreferences prefs;

    public AppPreferences(Context context) {
        super();
        prefs = context.getSharedPreferences("MangaChinese_preferences", Context.MODE_PRIVATE);
    }

    public static String getPrefsFilePath(Context context) {
        return "/data/data/" + context.getPackageName() + "/shared_prefs/" + "MangaChinese_preferences" + ".xml";
    }

    public static SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);

    }

    public float getFloat(String key) {
        return prefs.getFloat(key, 0);
    }

    public String getString(String key) {
        return prefs.getString(key, defaultString);
    }

    /**
     * Reverses putStringList by splitting the stored string on the same separator, so an item that
     * itself contains the separator comes back as several items.
     */
    public ArrayList<String> getStringList(String key) {
        String ss = prefs.getString(key, defaultString);

        String[] ret = TextUtils.split(ss, "‚‗‚");

        return new ArrayList<>(Arrays.asList(ret));
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putInt2(String key, int value) {
        checkKey(key);
        prefs.edit().putInt(key, value).apply();
    }

    public void putFloat2(String key, float value) {
        checkKey(key);
        prefs.edit().putFloat(key, value).apply();
    }

    public void putString2(String key, String value) {
        checkKey(key);
        checkValue(value);
        prefs.edit().putString(key, value).apply();
    }

    /**
     * The items become one string value; for example [A, B] is stored as A, then the separator,
     * then B.
     */
    public void putStringList(String key, List<String> list) {
        checkKey(key);

        String[] array = list.toArray(new String[list.size()]);

        String joinedString = TextUtils.join("‚‗‚", array);

        prefs.edit().putString(key, joinedString).apply();
    }

    public void putBoolean2(String key, boolean value) {
        checkKey(key);
        prefs.edit().putBoolean(key, value).apply();
    }

    public void remove2(String key) {
        prefs.edit().remove(key).apply();
    }

    public void clear2() {
        prefs.edit().clear().apply();
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public void checkKey(String key) {
        if (key == null)
            throw new NullPointerException();
    }

    public void checkValue(String value) {
        if (value == null)
            throw new NullPointerException();
    }
}
