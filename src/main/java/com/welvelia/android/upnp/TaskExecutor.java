/*
 * Posts every submitted task to a Handler on the main looper, so tasks run on the main thread in
 * the order they were posted; getInstance() lazily creates one shared instance.
 */
package com.welvelia.android.upnp;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs each task on the main thread, in the order given.
 */
public class TaskExecutor implements Executor {

    private static TaskExecutor instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        handler.post(task);
    }
}
