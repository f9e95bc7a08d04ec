package com.kakao.ad.report;

import com.kakao.ad.log.Logger;

/**
 * Stand-in for the ad SDK's error reporter (the SDK's other files are not in this app): only the
 * members its files call. There is no SDK error endpoint, so a report is logged.
 */
public final class ErrorReporter {

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    /** Logs the error as the SDK's own failure, so it can be found in logcat. */
    public final void report(Throwable error) {
        Logger.instance.error("SDK error report", error);
    }
}
