package com.kakao.ad.crashreport;

import android.content.Context;
import android.text.format.Time;

/**
 * Stand-in for the ad SDK's crash session (the SDK's other files are not in this app): only the
 * member CrashReporter calls. It records when the reporter's session started.
 */
public final class SessionInfo {

    private final long startMillis;

    public SessionInfo(Context context, Time startTime) {
        startMillis = startTime.toMillis(false);
    }
}
