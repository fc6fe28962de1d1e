/*
 * Thin wrapper over the app's default SharedPreferences. Each put writes one key with apply(),
 * which updates the in-memory values at once and saves to disk in the background. Each get returns
 * a fixed or caller-supplied default for missing keys.
 */
package com.mobile.android.grptalk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class PrefsManager {
    private SharedPreferences prefs;

    public PrefsManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key) {
        // A missing key gives "" rather than null.
        return prefs.getString(key, "");
    }

    public void putInt2(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        // A missing key reads as -1, so a stored -1 cannot be told apart from an absent key.
        return prefs.getInt(key, -1);
    }

    public String getString(String key, String defaultValue) {
        Log.e("getString","getString");
        return prefs.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key,defaultValue);
    }
}
