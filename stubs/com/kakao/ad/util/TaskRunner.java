package com.kakao.ad.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Stand-in for the ad SDK's thread helper (the SDK's other files are not in this app): only the
 * members its files call.
 */
public final class TaskRunner {

    public static final TaskRunner instance = new TaskRunner();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Several threads, because a callback task may wait on a fetch task queued beside it.
    private final ExecutorService background = Executors.newCachedThreadPool();

    private TaskRunner() {
    }

    public final void runOnMainThread(final Function0<Unit> task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.invoke();
            }
        });
    }

    public final void runInBackground(final Function0<Unit> task) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                task.invoke();
            }
        });
    }
}
