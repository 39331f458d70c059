/*
 * Process-wide Executor backed by one cached thread pool, which starts threads as needed and
 * reuses idle ones; getInstance is synchronized, so concurrent first calls share one instance.
 */
package com.welvelia.android.upnp;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ExecutorPool implements Executor {
  private static ExecutorPool instance;
  private final Executor pool = Executors.newCachedThreadPool();
  
  private ExecutorPool() {
    super();
  }
  
  public static synchronized ExecutorPool getInstance() {
    if (instance == null) {
      instance = new ExecutorPool();
    }
    return instance;
  }

  public void execute(Runnable command) {
    pool.execute(command);
  }
}
