/*
 * Tracks one of three states: READY, IN_USE and LOCK. acquire and lock each move out of READY
 * only, and they are ignored in any other state. Each installs a fresh latch, so waiters block
 * only on the current round. release and unlock return the state to READY and count that latch
 * down, which frees callers in awaitRelease or awaitUnlock.
 */
package com.welvelia.android.tv.epg.cache2;

import java.util.concurrent.CountDownLatch;

/**
 * Coordinates access to the EPG database: readers wait while it is locked,
 * and a locker can wait until the current use is released.
 */
public class DatabaseGate {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(DatabaseGate.class);
    private volatile LockState state = LockState.READY;
    public volatile CountDownLatch lockLatch = new CountDownLatch(1);
    public volatile CountDownLatch usageLatch = new CountDownLatch(1);

    public DatabaseGate() {
    }

    /**
     * Reads the volatile state without the monitor, so it waits only if LOCK is seen at the moment
     * of the check.
     */
    public void awaitUnlock() throws InterruptedException {
        if (this.state == LockState.LOCK) {
            this.lockLatch.await();
        }
    }

    public synchronized void acquire() {
        switch (this.state) {
            case READY:
                this.usageLatch = new CountDownLatch(1);
                this.state = LockState.IN_USE;
                return;
            default:
        }
    }

    public synchronized void release() {
        if (this.state == LockState.IN_USE) {
            this.state = LockState.READY;
        }
        this.usageLatch.countDown();
    }

    public void awaitRelease() throws InterruptedException {
        if (this.state == LockState.IN_USE) {
            this.usageLatch.await();
        }
    }

    public synchronized void lock() {
        switch (this.state) {
            case READY:
                this.lockLatch = new CountDownLatch(1);
                this.state = LockState.LOCK;
                return;
            default:
        }
    }

    /**
     * Sets READY from any state, including IN_USE.
     */
    public synchronized void unlock() {
        this.state = LockState.READY;
        this.lockLatch.countDown();
    }

    private enum LockState {
        READY,
        IN_USE,
        LOCK
    }
}
