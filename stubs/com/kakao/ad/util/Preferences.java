package com.kakao.ad.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the ad SDK's key-value store (the SDK's other files are not in this app): only the
 * members its files call, kept in the shared preferences file "kakao_ad_tracker".
 */
public final class Preferences {

    public static final Preferences instance = new Preferences();

    private Preferences() {
    }

    private SharedPreferences prefs() {
        return AppContext.instance.getContext().getSharedPreferences("kakao_ad_tracker", Context.MODE_PRIVATE);
    }

    public final String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    /** A null value removes the key. */
    public final void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public final long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public final void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public final boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public final void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
