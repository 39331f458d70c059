package com.welvelia.android.util.executor;

import java.util.concurrent.Executor;

/**
 * Collection d'instances de {@link java.util.concurrent.Executor}.
 *
 */
public class Executors2 {

	/**
	 * Executeur par défaut.
	 */
	public static final Executor defaultExecutor = ExecutorFactory.createDefaultExecutor();

	/**
	 * Like the other two, this executor is created once when the class loads and is shared by
	 * every caller.
	 */
	public static final Executor backgroundExecutor = ExecutorFactory.createBackgroundExecutor();

	/**
	 * Executeur d'exécution séquentiel
	 */
	public static final Executor serialExecutor = ExecutorFactory.createSerialExecutor();

}
