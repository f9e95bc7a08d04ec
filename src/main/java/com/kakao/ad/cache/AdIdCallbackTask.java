package com.kakao.ad.cache;

import com.kakao.ad.util.TaskRunner;

import f.s;
import f.y.c.a_2;
import f.y.c.p;
import f.y.d.k;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class AdIdCallbackTask extends k implements a_2<s> {

    final CountDownLatch latch;
    final p callback;

    AdIdCallbackTask(CountDownLatch latch, p callback) {
        super(0);
        this.latch = latch;
        this.callback = callback;
    }

    @Override
    public s invoke() {
        awaitAndDeliver();
        return s.a;
    }

    public final void awaitAndDeliver() {
        try {
            // The result of the wait is ignored. After five seconds the callback still runs with
            // whatever values are stored, which may be stale or unset.
            latch.await(5, TimeUnit.SECONDS);
            TaskRunner.instance.runOnMainThread(new a_2<s>() {
                @Override
                public s invoke() {
                    deliver();
                    return s.a;
                }

                public final void deliver() {
                    callback.invoke(AdIdProvider.instance.readAdId(),
                            AdIdProvider.instance.readLimited());
                }

            });
        } catch (Throwable e) {
            // An interrupt during the wait is rethrown unchecked instead of being wrapped.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
