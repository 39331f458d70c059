package com.welvelia.android.util.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the shared executors of {@link Executors2}.
 */
public class ExecutorFactory {

	/** A pool sized on the processors, for the app's tasks. */
	public static Executor createDefaultExecutor() {
		int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
		return pool("default", threads, Thread.NORM_PRIORITY);
	}

	/** A small pool of low-priority threads, for work nobody waits on. */
	public static Executor createBackgroundExecutor() {
		return pool("background", 2, Thread.MIN_PRIORITY);
	}

	/** One thread: tasks run one after the other, in order. */
	public static Executor createSerialExecutor() {
		return pool("serial", 1, Thread.NORM_PRIORITY);
	}

	private static Executor pool(final String name, int threads, final int priority) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					private final AtomicInteger count = new AtomicInteger();

					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
						thread.setDaemon(true);
						thread.setPriority(priority);
						return thread;
					}
				});
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}
}
