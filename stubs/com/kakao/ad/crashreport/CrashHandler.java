package com.kakao.ad.crashreport;

import android.content.Context;

/**
 * Stand-in for the ad SDK's uncaught-exception hook (the SDK's other files are not in this app):
 * only the members CrashReporter calls. Nothing in this app installs the hook, so unregister has
 * nothing to undo.
 */
public final class CrashHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void unregister(Context context) {
    }
}
