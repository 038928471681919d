/*
 * An executor with one worker thread and an unbounded FIFO queue. For tasks that are FutureTasks,
 * as submit creates, beforeExecute registers a TimeoutRemover and posts it on a Handler, and
 * afterExecute removes it again. Tasks are tracked through weak references in a map guarded by
 * lock. Handler() binds to the constructing thread's Looper, so the executor must be built on a
 * thread that has one.
 */
package com.ls.iris.apps.recorder.sync;

import android.os.Handler;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A single-threaded executor that posts a timeout callback for every task when it starts running
 * and cancels that callback once the task has finished.
 */
final class TimeoutThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * The 60 seconds count from when a task starts running, not from when it is submitted.
     */
    private static final long timeoutMillis = TimeUnit.SECONDS.toMillis(60L);

    private final Handler handler = new Handler();
    private final Object lock = new Object();

    /**
     * WeakReference does not override equals, so an entry can only be found by scanning the keys,
     * as removeTimeout does.
     */
    private final Map<WeakReference<FutureTask<?>>, TimeoutRemover> timeouts
        = new HashMap<WeakReference<FutureTask<?>>, TimeoutRemover>();
    /**
     * Scratch set that collects keys to drop, because the map cannot be changed while its key set
     * is being iterated.
     */
    private final Set<WeakReference<FutureTask<?>>> staleRefs
        = new HashSet<WeakReference<FutureTask<?>>>();

    TimeoutThreadPoolExecutor(String threadNameFormat) {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactoryBuilder().setNameFormat(threadNameFormat).build());
    }

    private void removeTimeout(FutureTask<?> task) {
        synchronized (lock) {
            for (WeakReference<FutureTask<?>> reference : timeouts.keySet()) {
                final FutureTask<?> referent = reference.get();
                if (referent == null) {
                    staleRefs.add(reference);
                } else if (referent == task) {
                    // The break stops the scan, so cleared references after this one are purged on
                    // a later call.
                    reference.clear();
                    staleRefs.add(reference);
                    handler.removeCallbacks(timeouts.get(reference));
                    break;
                }
            }
            if (!staleRefs.isEmpty()) {
                for (final WeakReference<FutureTask<?>> staleRef : staleRefs) {
                    timeouts.remove(staleRef);
                }
            }
            staleRefs.clear();
        }
    }

    @Override
    protected void afterExecute(Runnable task, Throwable throwable) {
        super.afterExecute(task, throwable);
        if (task instanceof FutureTask) {
            removeTimeout((FutureTask<?>) task);
        }
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable task) {
        super.beforeExecute(thread, task);
        if (task instanceof FutureTask) {
            final TimeoutRemover timeoutRemover =
                new TimeoutRemover(this, (FutureTask<?>) task);
            synchronized (lock) {
                timeouts.put(new WeakReference<FutureTask<?>>((FutureTask<?>)task), timeoutRemover);
            }
            handler.postDelayed(timeoutRemover, timeoutMillis);
        }
    }
}
