package net.garrafen.qube.player.n;

import android.text.TextUtils;

public class StringUtils {
    /**
     * True for a string with at least one character; false for null and "".
     */
    public static boolean isNotEmpty(String text) {
        return !TextUtils.isEmpty(text);
    }
}
