/*
 * A thin wrapper over one SharedPreferences file opened in private mode. It gives typed getters
 * with caller-supplied defaults and a single putValue that picks the editor method from the
 * value's runtime type. Instances come only from create().
 */
package net.garrafen.qube.player.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PrefsHelper {

    private final SharedPreferences prefs;

    private PrefsHelper(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static PrefsHelper create(Context context, String name) {
        return new PrefsHelper(context, name);
    }

    public float getFloat(String key, float def) {
        return this.prefs.getFloat(key, def);
    }

    public int getInt(String key, int def) {
        return this.prefs.getInt(key, def);
    }

    public String getString(String key, String def) {
        return this.prefs.getString(key, def);
    }

    /** 지원 데이터 타입 Integer, Long, Float, Boolean, String, String Set */
    public void putValue(String key, Object value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        if (value instanceof Integer) {
            // An int argument, such as setMemoryType(2), autoboxes to Integer and is stored here
            // with putInt.
            edit.putInt(key, (int) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (long) value);
        } else if (value instanceof Float) {
            edit.putFloat(key, (float) value);
        } else if (value instanceof Boolean) {
            edit.putBoolean(key, (boolean) value);
        } else if (value instanceof String) {
            edit.putString(key, (String) value);
        } else if (value instanceof Set) {
            // Because of erasure, the Set's element type is not checked at this cast.
            edit.putStringSet(key, (Set<String>) value);
        } else {
            // Any other type, null included since null fails every instanceof, throws before
            // commit, so nothing is written.
            throw new IllegalArgumentException("지원 하지 않는 SharedPreference 자료형");
        }
        // commit writes synchronously, so the calling thread waits on disk I/O; its boolean
        // success result is not checked.
        edit.commit();
    }

    public boolean getBoolean(String key, boolean def) {
        return this.prefs.getBoolean(key, def);
    }
}
