/*
 * Persists strings in a journal cache under the app's files directory and feeds them back one at a
 * time, oldest first, to a handler. All cache work runs on a single executor thread, so appends,
 * reads, commits, removals and trims happen in submission order. The handler receives a
 * CacheEditor and decides, through commit or remove, what happens to the entry it read. Two atomic
 * flags keep at most one read and one trim waiting at a time, and a trim is considered after each
 * append, commit or remove.
 */
package com.kakao.ad.cache;

import android.content.Context;

import com.kakao.ad.log.Logger;
import com.kakao.ad.report.ErrorReporter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AsyncDiskCache {
    private final JournalCache cache;
    private final ThreadPoolExecutor executor;
    private final Function1<CacheEditor, Unit> handleData;

    private final AtomicBoolean readScheduled;
    private final AtomicBoolean trimScheduled;

    public AsyncDiskCache(Context context, Function1<? super CacheEditor, Unit> handleData) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(handleData, "handleData");

        this.handleData = (Function1<CacheEditor, Unit>) handleData;
        this.cache = new JournalCache(context.getFilesDir() + "/kakaoad_cache");
        // Core size 0 with at most one thread and an unbounded queue gives one worker that runs
        // tasks in order and exits after 60 idle seconds. Extra tasks queue up instead of being
        // rejected.
        this.executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        this.readScheduled = new AtomicBoolean(false);
        this.trimScheduled = new AtomicBoolean(false);
    }

    private void scheduleTrim() {
        // Checked on the calling thread before scheduling, so a trim is queued only when the cache
        // reports that one is needed.
        if (!cache.needsTrim()) {
            return;
        }

        if (trimScheduled.compareAndSet(false, true)) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // The flag is cleared before trimming, so a trim request that arrives while
                    // this one runs queues another instead of being lost.
                    trimScheduled.set(false);

                    try {
                        cache.trim();
                    } catch (IOException e) {
                        Logger.instance.warn("Failed to trim the cache", e);
                        ErrorReporter.getInstance().report(new RuntimeException("Failed to trim the cache", e));
                    }
                }
            });
        }
    }

    public final void readAndHandle() {
        // Repeated calls while a read is still queued collapse into that one read. Each read
        // handles at most one entry, so draining the cache takes one call per entry.
        if (readScheduled.compareAndSet(false, true)) {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // The flag is cleared before reading, so a call made while the handler runs
                    // schedules the next read.
                    readScheduled.set(false);

                    JournalCache.Snapshot reader = cache.readOldest();
                    // Null when there is nothing to read. The handler is then not called at all.
                    if (reader != null) {
                        CacheEditor editor = new CacheEditor(reader);
                        handleData.invoke(editor);
                    }
                }
            });
        }
    }

    public final void writeData(final Function0<String> getData) {
        Intrinsics.checkNotNullParameter(getData, "getData");

        // The timestamp is taken when writeData is called, not when the queued task runs.
        final long time = System.currentTimeMillis();
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                // The data supplier runs on the executor thread, and a null result writes nothing.
                String data = getData.invoke();
                if (data == null) {
                    return;
                }
                try {
                    cache.append(time, data);
                } catch (IOException e) {
                    Logger.instance.error("Failed to write data", e);
                    ErrorReporter.getInstance().report(new RuntimeException("Failed to write data", e));
                    return;
                }

                scheduleTrim();
            }
        });

    }

    /**
     * Wraps the oldest entry handed to the handler. commit and remove are queued behind earlier
     * work and then check whether a trim is due.
     */
    public final class CacheEditor {
        private final JournalCache.Snapshot reader;

        public CacheEditor(JournalCache.Snapshot reader) {
            Intrinsics.checkNotNullParameter(reader, "reader");
            this.reader = reader;
        }

        public final String readString() {
            return reader.getData();
        }

        /**
         * Like remove, this queues its work on the same executor, behind any appends or reads
         * submitted before it.
         */
        public final void commit() {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        reader.commit();
                    } catch (IOException e) {
                        Logger.instance.warn("Failed to abort data", e);
                        ErrorReporter.getInstance().report(new RuntimeException("Failed to abort data", e));
                        return;
                    }

                    scheduleTrim();
                }
            });
        }

        public final void remove() {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        reader.remove();
                    } catch (IOException e) {
                        Logger.instance.warn("Failed to remove data", e);
                        ErrorReporter.getInstance().report(new RuntimeException("Failed to remove data", e));
                        return;
                    }

                    scheduleTrim();
                }
            });
        }
    }
}
