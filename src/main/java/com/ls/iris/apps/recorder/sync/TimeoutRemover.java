package com.ls.iris.apps.recorder.sync;

import java.lang.ref.WeakReference;
import java.util.concurrent.FutureTask;

/**
 * Posted by TimeoutThreadPoolExecutor when a task starts; if it runs, the task has overrun its
 * time and is cancelled with an interrupt of the executor's worker thread. The task is held weakly
 * so the executor's weak timeout keys can still be cleared while this sits in the handler queue.
 */
final class TimeoutRemover implements Runnable {

    private final WeakReference<TimeoutThreadPoolExecutor> executorRef;
    private final WeakReference<FutureTask<?>> taskRef;

    TimeoutRemover(TimeoutThreadPoolExecutor executor, FutureTask<?> task) {
        this.executorRef = new WeakReference<TimeoutThreadPoolExecutor>(executor);
        this.taskRef = new WeakReference<FutureTask<?>>(task);
    }

    @Override
    public void run() {
        final FutureTask<?> task = taskRef.get();
        final TimeoutThreadPoolExecutor executor = executorRef.get();
        if (task == null || executor == null || executor.isTerminated()) {
            return;
        }
        if (!task.isDone()) {
            task.cancel(true);
        }
    }
}
