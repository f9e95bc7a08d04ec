/*
 * Singleton that keeps the advertising id, its limit-ad-tracking flag and the last fetch time in
 * Preferences. It decides whether a caller gets the stored values at once or waits for a fresh
 * fetch. fetchAdId starts AdIdFetchTask and AdIdCallbackTask in the background with one shared
 * latch. The fetch task writes through the save methods, and the callback task reads back through
 * the read methods. The two error checks let the fetch task choose how to log a failed query.
 */
package com.kakao.ad.cache;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.kakao.ad.util.Preferences;
import com.kakao.ad.util.TaskRunner;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

public final class AdIdProvider {

    public static final AdIdProvider instance = new AdIdProvider();

    private AdIdProvider() {
    }

    final long readCachedTime() {
        return Preferences.instance.getLong("kakao_ad_tracker_cached_time", 0L);
    }

    final String readAdId() {
        return Preferences.instance.getString("kakao_ad_tracker_adid", null);
    }

    final boolean readLimited() {
        // Defaults to true, so with nothing stored the id is treated as limited and is not sent.
        return Preferences.instance.getBoolean("kakao_ad_tracker_limited", true);
    }

    final void saveCachedTime(long cachedTime) {
        Preferences.instance.putLong("kakao_ad_tracker_cached_time", cachedTime);
    }

    final void saveAdId(String adId) {
        Preferences.instance.putString("kakao_ad_tracker_adid", adId);
    }

    final void saveLimited(boolean limited) {
        Preferences.instance.putBoolean("kakao_ad_tracker_limited", limited);
    }

    final boolean isRetryableError(Throwable e) {
        return e instanceof IOException || e instanceof RemoteException || e instanceof TimeoutException;
    }

    // The Play services exception class may be missing at runtime, so it is looked up first.
    final boolean isPlayServicesUnavailable(Throwable e) {
        try {
            Class.forName("com.google.android.gms.common.GooglePlayServicesNotAvailableException");
            if (e instanceof GooglePlayServicesNotAvailableException) {
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // Reuses the cached advertising id for five minutes, otherwise fetches it again in the background.
    public final void fetchAdId(final Context context, final Function2<? super String, ? super Boolean, Unit> callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");

        long diff = System.currentTimeMillis() - readCachedTime();
        // A negative difference means the stored time is ahead of the clock, so it also triggers a
        // fetch. With no stored time the default of 0 makes the difference the whole epoch time,
        // far beyond 300000 ms.
        if (diff < 0 || diff > 5 * 60 * 1000) {
            CountDownLatch latch = new CountDownLatch(1);
            TaskRunner.instance.runInBackground(new AdIdFetchTask(context, latch));
            TaskRunner.instance.runInBackground(new AdIdCallbackTask(latch, callback));
        } else {
            // Inside the window the callback runs synchronously on the caller's thread. On the
            // fetch path it runs later on the main thread.
            callback.invoke(readAdId(), readLimited());
        }
    }
}
