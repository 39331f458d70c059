package com.welvelia.android.modules;

import java.util.Timer;
import java.util.TimerTask;

import com.welvelia.android.app.ApplicationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one step through fixed phases: precondition, init, action, complete. The observer is told
 * the outcome.
 */
public abstract class Module {

    private static final Logger logger = LoggerFactory.getLogger(Module.class);
    private ApplicationManager application = null;
    /**
     * Written only by run. It records the phase reached, or ERROR_STATE.
     */
    private ModuleState state = ModuleState.WAITING;
    private int priority;
    private String name;
    private ModuleType moduleType = ModuleType.APP_MANAGER_INITIAL_CHECK_MODULE;
    protected final ModuleObserver listener;
    private Object lock = new Object();
    /**
     * Set by wakeUp and taken by waitForLock, so a wake-up that comes before the wait still ends
     * it. fireEvent clears it: the wait that follows an event is for that event's answer.
     */
    private volatile boolean wokenUp = false;

    protected Module(final ModuleType type, final int priority, final String name, final ModuleObserver listener) {
        this.moduleType = type;
        this.priority = priority;
        this.name = name;
        this.listener = listener;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Get module name.
     *
     * @return Module name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get module type.
     *
     * @return Module type.
     */
    public ModuleType getType() {return moduleType;}

    public void setApplication(ApplicationManager application) {
        this.application = application;
    }

    public ApplicationManager getApplication() {
        return application;
    }

    /**
     * The observer always receives onModuleFinished at the end, including after a false
     * precondition or a caught exception. A false precondition first sends onModuleError and skips
     * init, action and complete. An exception leaves the remaining phases undone and sets
     * ERROR_STATE without sending onModuleError.
     */
    public void run() {
        try {

            // Check precondition
            state = ModuleState.PRECONDITION_STATE;
            final boolean preconditionState = checkPrecondition();

            if (preconditionState) {
                // Init module
                state = ModuleState.INIT_STATE;
                init();

                // Notify start and run main action
                state = ModuleState.ACTION_STATE;
                // Started is sent after init and before action, so observers never see a start for
                // a module that failed its precondition.
                notifyStarted();
                action();

                // Complete action or clean up
                state = ModuleState.COMPLETED_STATE;
                complete();
            } else {
                notifyFailed();
            }

        } catch (RuntimeException | ModuleException e) {
            logger.error("Module " + name + " failed in " + state, e);
            state = ModuleState.ERROR_STATE;
        }

        // Notify
        notifyFinished();
    }

    /**
     * The event reaches the observer about 50 ms later on a new Timer thread. Every call creates
     * its own thread, so callers must not expect delivery on their own thread or in order.
     */
    protected void fireEvent(final ModuleEvent event, final Object... args) {
        wokenUp = false;
        final long time = System.currentTimeMillis();
        final Timer t = new Timer("InnerModuleEvent_" + event.getName() + "_" + time);
        final TimerTask timerTask = new TimerTask() {

            public void run() {
                try {
                    notifyEvent(event, args);
                } finally {
                    t.cancel();
                }
            }
        };
        t.schedule(timerTask, 50);
    }


    /**
     * Make thread wait on a lock object. A timeout of 0 waits until woken up; an interruption ends the wait.
     * A wakeUp made before this call ends the wait at once.
     *
     * @param timeout : forced wakeup timeout in ms.
     */
    protected void waitForLock(final long timeout) {
        synchronized (lock) {
            try {
                if (timeout == 0L) {
                    while (!wokenUp) {
                        lock.wait();
                    }
                } else if (!wokenUp) {
                    lock.wait(timeout);
                }
            } catch (final InterruptedException e) {
            }
            wokenUp = false;
        }
    }

    /**
     * Wake up the threads waiting on the lock.
     */
    protected void wakeUp() {
        // Releases all waiting threads, not just one.
        synchronized (lock) {
            wokenUp = true;
            lock.notifyAll();
        }
    }

    public String toString() {
        String str = "";

        return str;
    }

    /**
     * Notify module started event.
     */
    private void notifyStarted() {
        if (listener != null) {
            listener.onModuleStarted(this);
        }
    }

// ====================================================================================================================
// Private methods
// ====================================================================================================================

    /**
     * Notify module event.
     *
     * @param args
     */
    private void notifyEvent(final ModuleEvent event, final Object... args) {
        if (listener != null) {
            listener.onModuleEvent(this, event, args);
        }
    }

   /**
     * Notify module finished event.
     */
    private void notifyFinished() {
        if (listener != null) {
            listener.onModuleFinished(this);
        }
    }

    /**
     * Notify module error event.
     */
    private void notifyFailed() {
        if (listener != null) {
            listener.onModuleError(this);
        }
    }


    /**
     * Perform module precondition checks
     *
     * @return true if module execution should be run.
     */
    public abstract boolean checkPrecondition() throws ModuleException;

    /**
     * Perform module initialization.
     */
    public abstract void init();

    /**
     * Perform main task
     */
    public abstract void action();

    /**
     * Clean-up operation
     */
    public abstract void complete();

    /**
     * Does nothing by default. Subclasses override it to react to keys.
     */
    public void onEvent(final ModuleKey key, final Object... args) {

    }


    public abstract ModuleResult getResult();

    public static enum ModuleState {
        WAITING, PRECONDITION_STATE, INIT_STATE, ACTION_STATE, COMPLETED_STATE, ERROR_STATE
    }

     public static enum ModuleType {
        /**
         Initial Check module Groups.
         */
        APP_MANAGER_INITIAL_CHECK_MODULE,
        /**
         * Network module type.
         */
        APP_MANAGER_NETWORK_MODULE,
        /**
         * Time and Settings module type.
         */
        APP_MANAGER_TIME_AND_SETTINGS_MODULE,
        /**
         * Compatibility Group
         */
        APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE,
        /**
         * WiFi Group.
         */
        APP_MANAGER_WIFI_MODULE,
        /**
         * Sub Application module type.
         */
        APPLICATION_MODULE,
        /**
         * Alert module type.
         */
        APP_MANAGER_ALERT_MODULE,
        /**
         * Final Check Group
         */
        APP_MANAGER_FINAL_CHECK_MODULE
    }

}
