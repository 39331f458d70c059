package com.welvelia.android.tv.epg.cache;

import java.util.concurrent.CountDownLatch;

/**
 * <p/>
 * Verrou pour d'écriture/accès à la base de données.
 * <p/>
 * Ce verrou est utilisé pour bloquer les actions pendant l'écriture des données dans la bases  de données
 * <p/>
 * const regles de savoir quand on est en ecriture, et de pouvoir etre bloqué dans ce cas lors d'une lecture
 */
public class DatabaseAccessLock {

    /**
     * A fresh latch is created only when leaving READY, so threads already waiting keep the latch
     * they got.
     */
    private enum LockState {
        READY,
        IN_USE,
        LOCK;
    }

    /**
     * Logger
     */
    private final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(DatabaseAccessLock.class);

    /**
     * Count of 1, so a single unlock() releases every thread waiting in awaitIfLocked().
     */
    public CountDownLatch lockReleasedLatch = new CountDownLatch(1);

    public CountDownLatch useReleasedLatch = new CountDownLatch(1);

    private LockState state = LockState.READY;

    /**
     * Attente de la libération du verrou, s'il est pris
     */
    public void awaitIfLocked() throws InterruptedException {
        // Returns at once in READY or IN_USE. Only the LOCK state blocks.
        CountDownLatch latch;
        synchronized (this) {
            if (state != LockState.LOCK) {
                return;
            }
            latch = lockReleasedLatch;
        }
        latch.await();
    }

    /**
     * Only READY moves to IN_USE. A repeated call while IN_USE, or any call while LOCK, changes
     * nothing.
     */
    public synchronized void beginUse() {
        switch (state) {
            case IN_USE:
                break;
            case READY:
                useReleasedLatch = new CountDownLatch(1);
                state = LockState.IN_USE;
                break;
            case LOCK:
                break;
        }
    }

    /**
     * Returns to READY from IN_USE. A LOCK stays until unlock().
     */
    public synchronized void endUse() {
        if (state == LockState.IN_USE) {
            state = LockState.READY;
        }
        useReleasedLatch.countDown();
    }

    public void awaitIfInUse() throws InterruptedException {
        CountDownLatch latch;
        synchronized (this) {
            if (state != LockState.IN_USE) {
                return;
            }
            latch = useReleasedLatch;
        }
        latch.await();
    }

    /**
     * Taken only from READY. While IN_USE, the call has no effect.
     */
    public synchronized void lock() {
        switch (state) {
            case READY:
                lockReleasedLatch = new CountDownLatch(1);
                state = LockState.LOCK;
                break;
            case IN_USE:
            case LOCK:
                break;
        }
    }

    /**
     * Returns to READY from any state and wakes all threads waiting in awaitIfLocked().
     */
    public synchronized void unlock() {
        state = LockState.READY;
        lockReleasedLatch.countDown();
    }
}
