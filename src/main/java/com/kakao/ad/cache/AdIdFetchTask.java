/*
 * Background task that asks Google Play services for the advertising id. On the main thread it
 * then records the fetch time, stores the id and limit flag if the query returned a result, and
 * counts down the latch shared with AdIdCallbackTask. The fetch time is written even when the
 * query failed, so AdIdProvider will not fetch again for five minutes.
 */
package com.kakao.ad.cache;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.kakao.ad.log.Logger;
import com.kakao.ad.report.ErrorReporter;
import com.kakao.ad.util.TaskRunner;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.CountDownLatch;

final class AdIdFetchTask extends Lambda<Unit> implements Function0<Unit> {

    final Context context;
    final CountDownLatch latch;

    AdIdFetchTask(Context context, CountDownLatch latch) {
        super(0);
        this.context = context;
        this.latch = latch;
    }

    @Override
    public Unit invoke() {
        fetch();
        return Unit.INSTANCE;
    }

    public final void fetch() {
        // A null result means the query failed; the failure has already been logged inside get.
        final AdvertisingIdClient.Info adInfo = get();
        TaskRunner.instance.runOnMainThread(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                save();
                return Unit.INSTANCE;
            }

            public final void save() {
                AdIdProvider.instance.saveCachedTime(System.currentTimeMillis());
                if (adInfo != null) {
                    AdIdProvider.instance.saveAdId(adInfo.getId());
                    AdIdProvider.instance.saveLimited(adInfo.isLimitAdTrackingEnabled());
                }
                // Counted down after a failed query too, so the waiting callback task is released
                // before its five-second timeout.
                latch.countDown();
            }

        });
    }

    private AdvertisingIdClient.Info get() {
        try {
            // Probing for the class first sends a missing Play services library to the
            // ClassNotFoundException branch and its specific message.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (ClassNotFoundException e) {
            Logger.instance.error("Failed to get advertising id: " +
                    "Could not find Google Play services API class.", null);
        } catch (Throwable e) {
            if (AdIdProvider.instance.isPlayServicesUnavailable(e)) {
                Logger.instance.error("Failed to get advertising id: " +
                        "Google Play services is not available.", null);
            } else {
                Logger.instance.error("Failed to get advertising id: " + e, null);
                // IO, remote and timeout errors are only logged. Every other error except
                // unavailable Play services is also reported.
                if (!AdIdProvider.instance.isRetryableError(e)) {
                    ErrorReporter.getInstance().report(new RuntimeException("Failed to get advertising id", e));
                }
            }
        }
        return null;
    }
}
