package com.kakao.ad.cache;

/**
 * Stand-in for the ad SDK's foreground observer handle (the SDK's other files are not in this
 * app): only the member AdTracker calls. It wraps a ForegroundMonitor subscription.
 */
public final class VisibilityObserver {

    private final Disposable subscription;

    public VisibilityObserver(Disposable subscription) {
        this.subscription = subscription;
    }

    /** Stops the foreground callbacks of this observer. */
    public final void unregister() {
        subscription.dispose();
    }
}
