package com.bratetix.sdk.media.util;

/**
 * Stand-in for the media SDK's log helper (the SDK's other files are not in this app): only the
 * member its callers use. Writes to logcat.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
