package com.kakao.ad.log;

import android.util.Log;

/**
 * Stand-in for the ad SDK's logger (the SDK's other files are not in this app): only the members
 * its files call. Writes to logcat under the tag "KakaoAd".
 */
public final class Logger {

    public static final Logger instance = new Logger();

    private static final String TAG = "KakaoAd";

    private Logger() {
    }

    public final void debug(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    public final void info(String message, Throwable throwable) {
        Log.i(TAG, message, throwable);
    }

    public final void warn(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }

    public final void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
