/*
 * Background task that waits for a pending advertising-id fetch to release the shared latch, then
 * passes the stored id and limit flag to the caller's callback on the main thread. It is started
 * alongside AdIdFetchTask with the same latch, and that task counts the latch down after saving.
 */
package com.kakao.ad.cache;

import com.kakao.ad.util.TaskRunner;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class AdIdCallbackTask extends Lambda<Unit> implements Function0<Unit> {

    final CountDownLatch latch;
    final Function2 callback;

    AdIdCallbackTask(CountDownLatch latch, Function2 callback) {
        super(0);
        this.latch = latch;
        this.callback = callback;
    }

    @Override
    public Unit invoke() {
        awaitAndDeliver();
        return Unit.INSTANCE;
    }

    public final void awaitAndDeliver() {
        try {
            // Waits at most five seconds and ignores whether the wait timed out. On a timeout the
            // callback still runs with whatever is stored, which on a first run is a null id and
            // the limited default of true.
            latch.await(5, TimeUnit.SECONDS);
            TaskRunner.instance.runOnMainThread(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    deliver();
                    return Unit.INSTANCE;
                }

                public final void deliver() {
                    callback.invoke(AdIdProvider.instance.readAdId(),
                            AdIdProvider.instance.readLimited());
                }

            });
        } catch (Throwable e) {
            // Lets the checked InterruptedException from await escape invoke, which declares no
            // checked exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
