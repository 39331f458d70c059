package com.welvelia.android.util.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the shared executors of {@link Executors2}.
 */
class ExecutorFactory {

    /** A pool sized on the processors, for short tasks. */
    static Executor createDefaultExecutor() {
        return Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors() + 1), threads("default", Thread.NORM_PRIORITY));
    }

    /** A growing pool of low-priority threads, for long or blocking work. */
    static Executor createBackgroundExecutor() {
        return Executors.newCachedThreadPool(threads("background", Thread.MIN_PRIORITY));
    }

    /** One thread, so tasks run one after the other in submission order. */
    static Executor createSerialExecutor() {
        return Executors.newSingleThreadExecutor(threads("serial", Thread.NORM_PRIORITY));
    }

    private static ThreadFactory threads(final String name, final int priority) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                t.setPriority(priority);
                return t;
            }
        };
    }
}
