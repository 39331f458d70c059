package com.welvelia.android.util2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * The Serial executor allows to execute runnables in sequence within a dedicated thread.
 * 
 */
public class SerialExecutor implements Executor {

    /** Log TAG. */
    private static final String TAG = SerialExecutor.class.getSimpleName();

    /** The looper. */
    private Looper looper;

    /** The handler. */
    private Handler handler;

    @Override
    public void execute(final Runnable task) {

        // Creation, posting and teardown all lock this instance, so a task posted during teardown
        // either keeps the thread alive or starts a new one.
        synchronized (this) {
            if (looper == null) {
                HandlerThread thread = new HandlerThread(TAG);
                thread.start();
                looper = thread.getLooper();
                handler = new Handler(looper);
            }

            handler.post(new Runnable() {

                @Override
                public void run() {

                    task.run();

                    // Stop the thread once no more task is pending
                    synchronized (SerialExecutor.this) {
                        // Posted runnables travel in messages whose what is 0, so this is true
                        // only when no other task is queued behind this one.
                        if (!handler.hasMessages(0)) {
                            looper.quit();
                            looper = null;
                            handler = null;
                        }
                    }
                }
            });
        }
    }
}
