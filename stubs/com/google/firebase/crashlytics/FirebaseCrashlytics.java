package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (not served on Maven Central): only the members this app
 * calls. There is no crash console, so log lines and recorded exceptions go to logcat under the
 * tag "FirebaseCrashlytics".
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** A line of context for the next recorded exception. */
    public void log(String msg) {
        Log.i(TAG, msg);
    }

    /** A caught exception the app wants to know about. */
    public void recordException(Throwable throwable) {
        Log.w(TAG, "Recorded exception", throwable);
    }
}
