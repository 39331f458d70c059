/*
 * Runs Runnables and tasks on a fixed set of daemon worker threads and reports outcomes through an
 * Android Handler. execute wraps work in a PrioritizedJob, and enqueue appends it to a shared list
 * and signals a WaitQueue. Each worker blocks on one queue and takes jobs through nextJob, which
 * sorts the list so the active group comes first, then higher priority. Results, errors,
 * cancellations and progress travel as messages to the handler's thread, where MessageHandler
 * turns them into task callbacks. Workers exist only between start and stop, and the running flag,
 * worker states and pause state are shared among start, stop, the workers and the handler.
 */
package com.welvelia.android.util.cache;

import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.welvelia.android.util.cache.TaskContracts.BooleanTask;
import com.welvelia.android.util.cache.TaskContracts.ErrorListener;
import com.welvelia.android.util.cache.TaskContracts.Lifecycle;
import com.welvelia.android.util.cache.TaskContracts.ParameterizedTask;
import com.welvelia.android.util.cache.TaskContracts.ProgressListener;
import com.welvelia.android.util.cache.TaskContracts.ProgressSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class TaskScheduler implements TaskExecutor {
    
    private static final Logger log = LoggerFactory.getLogger(TaskScheduler.class);

    /**
     * Priority levels, where a higher value is more urgent; a WaitQueue of level p only takes jobs
     * whose priority is at least p.
     */
    protected static final int PRIO_LOW = 0;
    protected static final int PRIO_NORMAL = 1;
    protected static final int PRIO_HIGHEST = 2;
    
    /**
     * Starts true; while it is false, MessageHandler ignores every message.
     */
    private boolean running = true;

    /**
     * Values used as Message.what; arg1 carries the job priority for MSG_PAUSE and -1 for
     * MSG_RESUME, and 0 otherwise.
     */
    protected static final int MSG_ERROR = 13111;
    protected static final int MSG_SUCCESS = 13112;
    protected static final int MSG_FAILED = 13113;
    protected static final int MSG_CANCELED = 13114;
    protected static final int MSG_RESUME = 13115;
    protected static final int MSG_PAUSE = 13116;
    protected static final int MSG_PROGRESS = 13117;
    protected static final int MSG_PARAMETRIZED_PROGRESS = 13118;
    
    private final int threadCount;
    private final WorkerThread[] workers;
    /**
     * Shared pending list, guarded by its own monitor and re-sorted on every nextJob call.
     */
    private final LinkedList<PrioritizedJob> jobs;
    private final WaitQueue highPrioQueue = new WaitQueue("HighPrioTaskWaiter", PRIO_HIGHEST);
    private final WaitQueue medPrioQueue = new WaitQueue("MedPrioTaskWaiter", PRIO_NORMAL);
    private final WaitQueue lowPrioQueue = new WaitQueue("LowPrioTaskWaiter", PRIO_LOW);
    /**
     * start gives slot i the queue queues[min(i,2)], so with four threads slot 0 waits on high,
     * slot 1 on medium, and slots 2 and 3 on low; with two threads, only jobs of PRIO_NORMAL or
     * higher are taken.
     */
    private final WaitQueue[] queues = new WaitQueue[]{highPrioQueue, medPrioQueue, lowPrioQueue};
    /**
     * Jobs of this group sort ahead of all others and drive pausing; -1 until assigned.
     */
    private int activeGroup = -1;
    
    /**
     * paused records whether pausable.pause was last called, and only MessageHandler flips it.
     */
    protected Pausable pausable = null;
    protected boolean paused = false;
    
    /**
     * Receives MSG_PROGRESS payloads; stop drops it.
     */
    private TaskContracts.ProgressListener<Integer> progressListener = null;
    private Timer timer;

    private ErrorHandler2 errorHandler = null;
    
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the scheduler
     * must be built on a Looper thread, and every callback runs there.
     */
    private final Handler handler = new MessageHandler();

    /**
     * With a null errorHandler, exceptions thrown by callbacks and runnables are dropped.
     */
    public TaskScheduler(int maxThreads, ErrorHandler2 errorHandler) {
        this(maxThreads);
        this.errorHandler = errorHandler;
    }

    /**
     * Only allocates maxThreads empty slots; no thread runs until start.
     */
    public TaskScheduler(int maxThreads) {
        this.threadCount = maxThreads;
        workers = new WorkerThread[threadCount];
        jobs = new LinkedList<PrioritizedJob>();
    }
    
    @Override
    public void start(){
        WorkerThread t;
        
        synchronized (workers) {
            // A restart after stop delivers callbacks again.
            this.running = true;
            for(int i = 0; i < threadCount; i++) {
                t = workers[i];
                // Every slot from index 2 upward shares the low queue.
                WaitQueue queue = queues[Math.min(i, 2)];
                // An empty slot or a finished thread gets a fresh worker.
                if(t == null || !t.isAlive()){
                    t = new WorkerThread(queue);
                    t.state = WorkerThread.STATE_RUNNING;
                    t.start();
                } else if(t.state == WorkerThread.STATE_PAUSE_REQUESTED) {
                    t.state = WorkerThread.STATE_RUNNING;
                } else if(t.state == WorkerThread.STATE_PAUSED) {
                    t.state = WorkerThread.STATE_RUNNING;
                    // A paused worker waits on its own monitor, so notifying that monitor wakes
                    // it.
                    synchronized(t){
                        t.notify();
                    }
                } else if(t.state == WorkerThread.STATE_STOPPED) {
                    // A live thread left in the stop state is replaced; the old thread leaves its
                    // loop on its own.
                    t = new WorkerThread(queue);
                    t.state = WorkerThread.STATE_RUNNING;
                    t.start();
                }
                workers[i] = t;
            }
        }
        
        // The timer is created once and survives repeated starts until stop cancels it.
        if(timer == null)
            timer = new Timer();
    }
    
    public void stop(){
        synchronized (workers) {
            // While running is false (until the next start), MessageHandler drops every callback,
            // including ones already posted.
            this.running = false;
            // Queued jobs are discarded without any callback; only jobs already running are
            // cancelled below.
            clear();
            for(int i = 0; i < threadCount; i++){
                if(workers[i] != null){
                    // STATE_STOP_REQUESTED equals STATE_STOPPED, so the worker's loop exits at its
                    // next check. A paused worker keeps its state and instead exits when the
                    // interrupt from cancelJob ends its wait.
                    if(workers[i].state == WorkerThread.STATE_RUNNING)
                        workers[i].state = WorkerThread.STATE_STOP_REQUESTED;
                    // Cancels the running job and interrupts the thread, which also breaks a wait
                    // inside WaitQueue.await.
                    workers[i].cancelJob();
                    // The slot is nulled so that the next start creates a new thread.
                    workers[i] = null;
                }           
            }
        }
        
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        // The listener must be supplied again after a restart.
        progressListener = null;
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Stops the workers if the scheduler is collected without an explicit stop.
        stop();
        super.finalize();
    }
    
    public boolean isRunning(){
        // Reads under the same lock that start and stop use to write running.
        synchronized (workers) {
            return running;
        }
    }

    /**
     * Extends TimerTask, so cancel is available to override; the subclasses use it to post
     * cancellation callbacks.
     */
    public abstract class PrioritizedJob extends TimerTask implements Runnable {
        
        public final int group;
        public final int priority;
        public final boolean fromQueue;
        /**
         * Set by the thread that cancel starts, and checked after execute returns and before
         * progress is delivered.
         */
        protected boolean cancelled = false;
        
        protected PrioritizedJob(int group, int priority, boolean fromQueue){
            this.group = group;
            this.priority = priority;
            this.fromQueue = fromQueue;
        }
    }

    public void enqueue(PrioritizedJob job) {
        synchronized (jobs) {
            jobs.addLast(job);
            // A new job of the active group pauses the Pausable, but only if it is not already
            // paused; the pause itself happens on the handler thread.
            if(job.group == activeGroup && pausable != null && !paused){
                postMessage(MSG_PAUSE, null, job.priority);
            }
        }
        // wake a waiter at the job's level, falling back to the lower levels
        switch(job.priority) {
            case PRIO_HIGHEST:
                if(!highPrioQueue.signal() && !medPrioQueue.signal()) {
                    lowPrioQueue.signal();
                }
                break;
            case PRIO_NORMAL:
                if(!medPrioQueue.signal()) {
                    lowPrioQueue.signal();
                }
                break;
            default:
                lowPrioQueue.signal();
                break;
        }
    }
    
    @Override
    public void execute(final Runnable r, final int group, final int priority){
        // Direct submissions are marked as not coming from a queue.
        enqueue(new RunnableJob(r, group, priority, false));
    }
    
    @Override
    public void execute(final BooleanTask r, final int group, final int priority){
        enqueue(new BooleanTaskJob(r, group, priority, false));
    }
    
    @Override
    public void clear(){
        synchronized (jobs) {
            jobs.clear();
        }
    }
    
    /**
     * Pairs a task's listener with its error so both cross to the handler thread in one
     * Message.obj.
     */
    protected final static class FailedResult {
        final ErrorListener listener;
        final Throwable error;
        
        FailedResult(ErrorListener listener, Throwable error){
            this.listener = listener;
            this.error = error;
        }
    }
    
    /**
     * Runs a ParameterizedTask with stored parameters and relays its progress through the handler.
     */
    protected class ParameterizedTaskJob<ParameterType, Progress> extends PrioritizedJob implements ProgressListener<Progress> {
        
        protected ParameterizedTask<ParameterType, Progress> task;
        protected ParameterType[] params;
        /**
         * run and onProgress use this field, so it must be set, together with task and params,
         * before the job is enqueued.
         */
        TaskScheduler scheduler;
        
        /**
         * Group and priority are both 0, so the job runs on any low-queue worker.
         */
        protected ParameterizedTaskJob(){
            super(0, 0, false);
        }
        
        @Override
        public void run() {
            ParameterizedTask<ParameterType, Progress> o = task;
            try {
                // Registers this job as the task's progress listener, so the task's progress calls
                // land in onProgress below.
                o.setProgressListener((ProgressListener<Progress>) this);
                boolean success = o.execute(params);
                // After a cancel, the cancelling thread posts MSG_CANCELED, and this check keeps a
                // second outcome from being posted.
                if(cancelled || Thread.currentThread().isInterrupted()){
                    // cancelled: the cancelling thread posts the callback
                    return;
                }
                if(success){
                    // true maps to onFinish, and false maps to onError(null) in MessageHandler.
                    scheduler.postMessage(MSG_SUCCESS, o, 0);
                } else {
                    scheduler.postMessage(MSG_FAILED, o, 0);
                }
            } catch (InterruptedException e){
                // cancelled: the callback is posted by the cancelling thread
            } catch (Throwable t) {
                if(!cancelled && !Thread.currentThread().isInterrupted()){
                    scheduler.postMessage(TaskScheduler.MSG_ERROR, new FailedResult(o, t), 0);
                } // else cancelled -> the cancelling thread posts the callback
            } finally {
                // Clearing the task makes a later cancel find null and start no thread.
                task = null;
                params = null;
            }
        }
        
        @Override
        public boolean cancel(){
            // Captures the task before run's finally clears it.
            final ParameterizedTask<ParameterType, Progress> o = this.task;
            if(o != null){
                // A separate thread calls the task's onStart, marks the job cancelled and posts
                // MSG_CANCELED, which the handler turns into onStop.
                new Thread(){
                    @Override
                    public void run(){
                        o.onStart();
                        ParameterizedTaskJob.this.cancelled = true;
                        scheduler.postMessage(MSG_CANCELED, o, 0);
                    }
                }.start();
            }
            return super.cancel();
        }
        
        @Override
        public String toString() {
            return null;
        }
        
        @Override
        public void onProgress(Progress... progress) {
            // Each progress call becomes its own message; the ProgressDispatch carries the values.
            scheduler.postMessage(MSG_PARAMETRIZED_PROGRESS, scheduler.new ProgressDispatch(this, progress), 0);
        }
    }
    
    /**
     * Carries a progress batch to the handler thread and delivers it unless the job was cancelled
     * in the meantime.
     */
    protected class ProgressDispatch<T> {
        public ParameterizedTaskJob<?, T> task;
        public ParameterizedTask<?, T> listener;
        public final T[] results;
        
        public ProgressDispatch(ParameterizedTaskJob<?, T> task, T... results){
            this.task = task;
            // Captured at posting time; if the job has already finished, this is null and dispatch
            // delivers nothing.
            this.listener = task.task;
            this.results = results;
        }
        
        public void dispatch() throws Exception{
            if(!task.cancelled && listener != null){
                listener.onProgress(results);
            }
            // References are dropped after delivery so the message does not keep the task
            // reachable.
            task = null;
            listener = null;
        }
        
        @Override
        public String toString() {
            return null;
        }
    }

    /**
     * Wraps a plain Runnable, which gets no lifecycle or result callbacks.
     */
    protected class RunnableJob extends PrioritizedJob {
        
        protected Runnable runnable;
        
        protected RunnableJob(Runnable runnable, int groupId, int priority, boolean fromSingleShotQueue){
            super(groupId, priority, fromSingleShotQueue);
            this.runnable = runnable;
        }
        
        @Override
        public void run() {
            Runnable r = runnable;
            try {
                r.run();
            } catch(Throwable t) {
                // A throwable is reported only when errorHandler is set; otherwise it is swallowed
                // here.
                if(errorHandler != null){
                    errorHandler.onError(t);
                    return;
                }
            } finally {
                // Releases the runnable once it has run, whether it threw or not.
                runnable = null;
            }
        }
        
        @Override
        public boolean cancel(){
            return true;
        }
        
        @Override
        public String toString() {
            return null;
        }
    }

    /**
     * Runs a BooleanTask and turns its result, exception or cancellation into exactly one posted
     * message.
     */
    protected class BooleanTaskJob extends PrioritizedJob {
        
        protected BooleanTask task;
        
        protected BooleanTaskJob(BooleanTask task, int group, int priority, boolean fromQueue){
            super(group, priority, fromQueue);
            this.task = task;
        }
        
        @Override
        public void run() {
            BooleanTask o = task;
            try {
                // execute runs on the worker thread, but every callback the job triggers runs on
                // the handler thread.
                boolean success = o.execute();
                if(cancelled || Thread.currentThread().isInterrupted()){
                    // cancelled: the cancelling thread posts the callback
                    return;
                }
                if(success){
                    postMessage(MSG_SUCCESS, o, 0);
                } else {
                    postMessage(MSG_FAILED, o, 0);
                }
            } catch (InterruptedException e){
                // cancelled: the callback is posted by the cancelling thread
            } catch (Throwable t) {
                // A throw caused by cancellation is not reported, because MSG_CANCELED covers it.
                if(!cancelled && !Thread.currentThread().isInterrupted()){
                    postMessage(TaskScheduler.MSG_ERROR, new FailedResult(o, t), 0);
                } // else cancelled -> the cancelling thread posts the callback
            } finally {
                // Nulling the task makes a cancel arriving after completion a no-op.
                task = null;
            }
        }
        
        @Override
        public boolean cancel(){
            // Same cancellation path as ParameterizedTaskJob.cancel.
            final BooleanTask o = this.task;
            if(o != null){
                new Thread(){
                    @Override
                    public void run(){
                        o.onStart();
                        BooleanTaskJob.this.cancelled = true;
                        postMessage(MSG_CANCELED, o, 0);
                    }
                }.start();
            }
            return super.cancel();
        }
        
        @Override
        public String toString() {
            return null;
        }
        
    }
    
    /**
     * Removes and returns the best queued job this queue may run, or waits for a signal and returns null.
     */
    protected PrioritizedJob nextJob(WaitQueue list){
        try {
            synchronized(jobs) {
                // Example: with activeGroup 7 and jobs A(group 1, prio 0), B(group 7, prio 0) and
                // C(group 1, prio 2), the sorted order is B, C, A.
                Collections.sort(jobs, new JobComparator(activeGroup));
                for(PrioritizedJob j : jobs){
                    // Continuing the example, a medium-queue worker (level 1) skips B, because 0 <
                    // 1, and takes C.
                    if(j.priority >= list.priority){
                        // Removing during iteration is safe only because the method returns right
                        // after.
                        jobs.remove(j);
                        // Running a job outside the active group resumes a paused Pausable.
                        if(j.group != activeGroup && pausable != null && paused){
                            postMessage(MSG_RESUME, null, -1);
                        }
                        return j;
                    }
                }
            }
            try {
                // With no job to take, a paused Pausable is resumed before the worker waits.
                if(pausable != null && paused){
                    postMessage(MSG_RESUME, null, -1);
                }
                // The wait happens outside the jobs lock, so enqueue can add jobs meanwhile; their
                // signal, if given before the wait, ends it at once.
                list.await();
            } catch(InterruptedException ie){
                // woke up. try again
            }
        } catch(Exception e){
        }
        // null tells the worker to re-check its state and call again.
        return null;
    }

    /**
     * Counts waiters so that signal can report whether it woke anyone. A signal that found no
     * waiter is kept, so the next await returns at once.
     */
    class WaitQueue {
        
        /**
         * Number of threads blocked in await, used by signal to decide between notify and keeping
         * the flag.
         */
        private int waiting = 0;
        /**
         * A single flag, so several signals that find no waiter collapse into one early return.
         */
        private boolean signalled = false;
        
        public final String name;
        public final int priority;
        
        public WaitQueue(String name, int priority){
            this.name = name;
            this.priority = priority;
        }
        
        public final void await() throws InterruptedException {
            synchronized(this) {
                // A job queued after the caller's scan but before this wait is not missed.
                if(signalled) {
                    signalled = false;
                    return;
                }
                waiting++;
                try {
                    this.wait();
                } catch (InterruptedException ie){
                    // Rethrown so that nextJob returns and the worker sees a changed state, such
                    // as after stop interrupts it.
                    throw ie;
                } catch (Exception e){
                    // continue so we can decrement the waiting flag and restart the work loop
                } finally {
                    // Decremented on every exit path, so signal's count stays accurate.
                    waiting--;
                }
            }
        }
        
        /**
         * Wakes at most one waiter; returns false if none was waiting, keeping the signal for the
         * next await.
         */
        public final boolean signal(){
            synchronized (this) {
                boolean b = waiting > 0;
                if(b){
                    this.notify();
                } else {
                    signalled = true;
                }
                return b;
            }
        }
    }

    /**
     * A worker bound to one WaitQueue that loops fetching and running jobs until its state reaches
     * 4.
     */
    private class WorkerThread extends Thread {
        
        protected static final int STATE_RUNNING = 1;
        /**
         * Same value as STATE_STOPPED, so a stop request ends the loop without a separate
         * transition.
         */
        protected static final int STATE_STOP_REQUESTED = 4;
        protected static final int STATE_STOPPED = 4;
        protected static final int STATE_PAUSE_REQUESTED = 2;
        protected static final int STATE_PAUSED = 3;
        
        /**
         * Written by start and stop under the workers lock and read by the run loop.
         */
        protected int state = STATE_RUNNING;
        protected PrioritizedJob currentJob = null;

        private final WaitQueue queue;
        
        public WorkerThread(WaitQueue queue){
            super();
            // A daemon thread does not keep the process alive.
            setDaemon(true);
            this.queue = queue;
        }

        /**
         * Synchronized on the worker, which is also the monitor a paused worker waits on.
         */
        public synchronized void cancelJob(){
            PrioritizedJob job = currentJob;
            if(job != null) {
                job.cancel();
            }
            // Interrupts a blocking execute, an await or a paused wait; a paused worker then exits
            // its loop.
            this.interrupt();
        }
        
        @Override
        public void run() {
            // Workers run at Android's lowest thread priority so they do not compete with the UI
            // thread.
            int prio = Process.THREAD_PRIORITY_LOWEST;
            Process.setThreadPriority(prio);
            while(state != STATE_STOPPED) {
                if(state == STATE_PAUSE_REQUESTED){
                    try {
                        // The state is set before the wait, so start, which sees PAUSED, knows to
                        // notify.
                        state = STATE_PAUSED;
                        synchronized(this){
                            this.wait();
                        }
                    } catch (InterruptedException e){
                        break; // exit
                    }
                }
                // Cleared before the possibly blocking fetch, so cancelJob does not cancel a
                // finished job while this worker waits.
                currentJob = null;
                currentJob = nextJob(queue);
                // A job fetched after the state left RUNNING is dropped rather than run or
                // requeued.
                if(state != STATE_RUNNING || currentJob == null)
                    continue;
                try {
                    currentJob.run();
                } catch (Throwable t) {
                    // Jobs handle their own exceptions; this only catches what escapes them, such
                    // as RunnableJob's when no errorHandler is set.
                    if(errorHandler != null){
                        errorHandler.onError(t);
                    }
                }
            }
        }
    }
    
    /**
     * Runs on the handler's thread. From stop until the next start every message is ignored.
     * Callback exceptions go to errorHandler. Terminal messages then clear the task's progress
     * listener.
     */
    private final class MessageHandler extends Handler {
        
        @Override
        public void handleMessage(Message msg) {
            // Stop is also checked at delivery, so messages posted before stop are ignored too.
            if(isRunning()){
                switch(msg.what) {
                    case MSG_ERROR:
                        FailedResult fr = (FailedResult) msg.obj;
                        try {
                            // The error goes to the task's own callback, and a failure inside that
                            // callback goes to errorHandler.
                            fr.listener.onError(fr.error);
                        } catch(Throwable e){
                            if(errorHandler != null) {
                                errorHandler.onError(e);
                            }
                        }
                        ((ProgressSource<?>)fr.listener).setProgressListener(null);
                        break;
                    case MSG_SUCCESS:
                        try {
                            ((ErrorListener) msg.obj).onFinish();
                        } catch(Throwable e){
                            if(errorHandler != null) {
                                errorHandler.onError(e);
                            }
                        }
                        ((ProgressSource<?>)msg.obj).setProgressListener(null);
                        break;
                    case MSG_FAILED:
                        try {
                            ((ErrorListener) msg.obj).onError(null);
                        } catch(Throwable e){
                            if(errorHandler != null) {
                                errorHandler.onError(e);
                            }
                        }
                        ((ProgressSource<?>)msg.obj).setProgressListener(null);
                        break;
                    case MSG_CANCELED:
                        // A cancellation ends with onStop, after the onStart that the cancelling
                        // thread called.
                        try {
                            ((Lifecycle) msg.obj).onStop();
                        } catch(Throwable e){
                            if(errorHandler != null) {
                                errorHandler.onError(e);
                            }
                        }
                        ((ProgressSource<?>)msg.obj).setProgressListener(null);
                        break;
                    case MSG_PAUSE:
                        // Pause and resume are idempotent: repeated MSG_PAUSE messages call pause
                        // only once until a resume.
                        if(pausable != null && !paused) {
                            paused = true;
                            pausable.pause();
                        }
                        break;
                    case MSG_RESUME:
                        if(pausable != null && paused) {
                            pausable.resume();
                            paused = false;
                        }
                        break;
                    case MSG_PROGRESS:
                        try {
                            if(progressListener != null){
                                // The payload must be an Integer[], the type progressListener
                                // expects.
                                progressListener.onProgress((Integer[]) msg.obj);
                            }
                        } catch(Throwable e){
                            if(errorHandler != null) {
                                errorHandler.onError(e);
                            }
                        }
                        break;
                    case MSG_PARAMETRIZED_PROGRESS:
                        // dispatch itself skips delivery when the job was cancelled.
                        ProgressDispatch pd = (ProgressDispatch) msg.obj;
                        try {
                            pd.dispatch();
                        } catch(Throwable t){
                            if(errorHandler != null){
                                errorHandler.onError(t);
                            }
                        }
                        break;
                }
            }
            // Every message, ignored or not, also reaches the base Handler.
            super.handleMessage(msg);
        }
    }

    /**
     * Orders jobs of the given group first, then by descending priority.
     */
    private class JobComparator implements Comparator<PrioritizedJob> {
        
        private final int group;
        
        JobComparator(int group){
            this.group = group;
        }

        @Override
        public int compare(PrioritizedJob o1, PrioritizedJob o2) {
            if(o1.group == group && o2.group != group){
                return -1;
            } else if(o1.group != group && o2.group == group){
                return 1;
            } else {
                // o2 - o1 gives descending order: priorities 2 and 0 yield -2, so the priority-2
                // job sorts first.
                return o2.priority - o1.priority;
            }
        }
    }
    
    /**
     * Message.obtain reuses pooled messages; the message is delivered on the handler's thread in
     * posting order.
     */
    private final void postMessage(int what, Object data, int arg){
        Message msg = Message.obtain();
        msg.obj = data;
        msg.arg1 = arg;
        msg.what = what;
        handler.sendMessage(msg);
    }

}
