package com.welvelia.android.util.cache;

/**
 * Runs tasks by group and priority. Queued jobs wait until start starts workers.
 */
public interface TaskExecutor {
    
    public void start();

    public void stop();

    public void execute(TaskContracts.BooleanTask t, int group, int priority);

    public void execute(Runnable r, int group, int priority);
    
    public void clear();
}
