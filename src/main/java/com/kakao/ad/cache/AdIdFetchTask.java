package com.kakao.ad.cache;

import android.content.Context;

import com.kakao.ad.log.Logger;
import com.kakao.ad.report.ErrorReporter;
import com.kakao.ad.util.TaskRunner;

import f.s;
import f.y.c.a_2;
import f.y.d.k;

import java.util.concurrent.CountDownLatch;

final class AdIdFetchTask extends k implements a_2<s> {

    final Context context;
    final CountDownLatch latch;

    AdIdFetchTask(Context context, CountDownLatch latch) {
        super(0);
        this.context = context;
        this.latch = latch;
    }

    @Override
    public s invoke() {
        fetch();
        return s.a;
    }

    /**
     * The lookup runs on the calling background thread, and the results are stored on the main
     * thread.
     */
    public final void fetch() {
        final c.d.a.d.a.a.a_2.a_3 adInfo = get();
        TaskRunner.instance.runOnMainThread(new a_2<s>() {
            @Override
            public s invoke() {
                save();
                return s.a;
            }

            public final void save() {
                // The time is stored even when the lookup failed, so a failure is not retried
                // until the five-minute cache expires.
                AdIdProvider.instance.saveCachedTime(System.currentTimeMillis());
                if (adInfo != null) {
                    AdIdProvider.instance.saveAdId(adInfo.a());
                    AdIdProvider.instance.saveLimited(adInfo.b());
                }
                // This is counted down only after the writes, so the waiting callback sees the new
                // values.
                latch.countDown();
            }

        });
    }

    /**
     * Returns null on any failure, and the previously stored id and flag are then kept.
     */
    private c.d.a.d.a.a.a_2.a_3 get() {
        try {
            Class.forName("c.d.a.d.a.a.a");
            return c.d.a.d.a.a.a_2.a(context);
        } catch (ClassNotFoundException e) {
            Logger.error$default(Logger.instance, "Failed to get advertising id: " +
                    "Could not find Google Play services API class.", null, 2, null);
        } catch (Throwable e) {
            if (AdIdProvider.instance.isPlayServicesUnavailable(e)) {
                Logger.error$default(Logger.instance, "Failed to get advertising id: " +
                        "Google Play services is not available.", null, 2, null);
            } else {
                Logger.error$default(Logger.instance, "Failed to get advertising id: " + e, null, 2, null);
                if (!AdIdProvider.instance.isRetryableError(e)) {
                    ErrorReporter.getInstance().report(new RuntimeException("Failed to get advertising id", e));
                }
            }
        }
        return null;
    }
}
