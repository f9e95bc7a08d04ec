package com.kakao.ad.cache;

/**
 * Stand-in for the ad SDK's subscription handle (the SDK's other files are not in this app):
 * only the members ForegroundMonitor uses. A Java interface, so Kotlin code reads isDisposed()
 * as the property isDisposed.
 */
public interface Disposable {

    /** Ends the subscription; later calls do nothing. */
    void dispose();

    /** True once dispose has run. */
    boolean isDisposed();
}
