package com.bratetix.sdk.media.util;

import java.util.Locale;

/**
 * Stand-in for the media SDK's player helpers (the SDK's other files are not in this app): only
 * the members PlayerControlOverlay calls.
 */
public final class Utils {

    private Utils() {
    }

    /** The player kind; this app has the one default player, type 0. */
    public static int getPlayerType() {
        return 0;
    }

    /** Milliseconds as minutes and seconds: 754000 gives "12:34". */
    public static String stringForTimeMMSS(int timeMs) {
        int totalSeconds = timeMs / 1000;
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    /** Milliseconds as hours, minutes and seconds: 3754000 gives "1:02:34". */
    public static String stringForTimeHMMSS(int timeMs) {
        int totalSeconds = timeMs / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", totalSeconds / 3600, (totalSeconds / 60) % 60, totalSeconds % 60);
    }
}
