package com.kakao.ad.crashreport;

import java.util.EnumMap;

/**
 * Stand-in for the ad SDK's crash report (the SDK's other files are not in this app): the fields
 * of one report by key, with the member CrashReporter calls.
 */
public final class ReportData extends EnumMap<ReportKey, String> {

    public ReportData() {
        super(ReportKey.class);
    }

    /** The value of key, or null when the report lacks it. */
    public String getValue(ReportKey key) {
        return get(key);
    }
}
