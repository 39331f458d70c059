package com.welvelia.android.util.executor;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the shared executors of {@link Executors2}.
 */
public class ExecutorFactory {

	public static Executor createDefaultExecutor() {
		return Executors.newCachedThreadPool(threads("default", Process.THREAD_PRIORITY_DEFAULT));
	}

	public static Executor createBackgroundExecutor() {
		return Executors.newFixedThreadPool(2, threads("background", Process.THREAD_PRIORITY_BACKGROUND));
	}

	public static Executor createSerialExecutor() {
		return Executors.newSingleThreadExecutor(threads("serial", Process.THREAD_PRIORITY_DEFAULT));
	}

	private static ThreadFactory threads(final String name, final int priority) {
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable task) {
				final Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						Process.setThreadPriority(priority);
						task.run();
					}
				}, name + "-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		};
	}
}
