package com.kakao.ad.crashreport;

/**
 * Stand-in for the ad SDK's crash report fields (the SDK's other files are not in this app): the
 * keys CrashReporter reads. Each name, lower-cased, is a form key of the upload.
 */
public enum ReportKey {
    /** Sent as the REFERER request header, not in the body. */
    REFERER,
    /** The reporting service; a report without it is neither saved nor sent. */
    SERVICE
}
