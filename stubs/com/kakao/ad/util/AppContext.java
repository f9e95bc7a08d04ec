package com.kakao.ad.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.kakao.ad.cache.Disposable;
import com.kakao.ad.cache.ForegroundMonitor;
import com.kakao.ad.cache.VisibilityObserver;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Stand-in for the ad SDK's application holder (the SDK's other files are not in this app): the
 * members its files call, plus init, which hands it the context. Foreground changes come from
 * ForegroundMonitor.
 */
public final class AppContext {

    public static final AppContext instance = new AppContext();

    private Context context;
    private ForegroundMonitor monitor;

    private AppContext() {
    }

    /** Keeps the application context and starts watching the activities' lifecycle. */
    public final void init(Context context) {
        this.context = context.getApplicationContext();
        monitor = ForegroundMonitor.Installer.create(this.context);
    }

    public final Context getContext() {
        return context;
    }

    public final String getPackageName() {
        return context.getPackageName();
    }

    /** The app's version name, or null when the package manager doesn't know it. */
    public final String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Calls observer with the current visibility at once and then on every change, until it
     * unregisters through the VisibilityObserver it is given.
     */
    public final void addForegroundObserver(final Function2<VisibilityObserver, Boolean, Unit> observer) {
        monitor.subscribe(new Function2<Disposable, Boolean, Unit>() {
            @Override
            public Unit invoke(Disposable subscription, Boolean visible) {
                return observer.invoke(new VisibilityObserver(subscription), visible);
            }
        });
    }
}
