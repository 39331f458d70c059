package com.welvelia.android.tv.root;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for acquiring/releasing a screen wake lock on behalf of several owners.
 * <p/>
 * Owners are kept in the order of their first request; only the first owner in line drives the wake lock.
 */
public class WakeLockManager {

    private static final Logger log = LoggerFactory.getLogger(WakeLockManager.class);

    private static final String emptyString = "";
    private final Context context;
    /**
     * LinkedHashMap keeps insertion order, so the first key is always the oldest owner still
     * registered; putting an existing key again keeps its place.
     */
    private final Map<String, Boolean> ownerLocks = new LinkedHashMap<>();
    private final Handler handler;
    private boolean keepAwake = false;
    private WakeLock wakeLock;

    public WakeLockManager(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Records the wake lock request of an owner.
     *
     * @param doAcquire  Acquire (true) or release (false) a wakelock.
     * @param keyObject  Owner of the request.
     */
    public void setOwnerLock(boolean doAcquire, Object keyObject) {

        // Owners are told apart only by simple class name and hashCode, so two objects with equal
        // class name and hash share one entry.
        String key = keyObject.getClass().getSimpleName() + "@" + keyObject.hashCode();
        synchronized (ownerLocks) {
            try {
                ownerLocks.put(key, doAcquire);
                boolean masterLock = false;
                // After the put the map is never empty, so index 0 always exists and is the owner
                // that drives the lock.
                if (key.equals(ownerLocks.keySet().toArray(new String[0])[0])) {
                    masterLock = true;
                    key = ownerLocks.keySet().toArray(new String[0])[0];
                }
                // An owner that is not first only stores its state; a release just drops its entry
                // and never touches the wake lock.
                if (!masterLock) {
                    if (!doAcquire) {
                        ownerLocks.remove(key);
                    }
                }
                else {
                    // Apply the first owner's state; if it released, remove it and hand over to
                    // the next owner, until one that acquires is found or the map is empty.
                    do {
                        doAcquire = ownerLocks.get(key);
                        setWakeLockHeld(doAcquire, true);
                        if (!doAcquire) {
                            ownerLocks.remove(key);
                        }
                        key = (ownerLocks.isEmpty() || doAcquire) ? null : ownerLocks.keySet().toArray(new String[0])[0];
                    }
                    while (key != null);
                }
            }
            catch (Throwable throwable) {

            }
        }
    }

    /**
     * Acquires the wake lock, or releases it after a delay.
     *
     * @param doAcquire Acquire (true) or release (false) the wakelock.
     * @param forever   Whether the keep-awake flag follows this request.
     */
    public void setWakeLockHeld(boolean doAcquire, boolean forever) {
        // Created lazily and created again after every release, because the release branch clears
        // the field.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, emptyString);
        }
        if (doAcquire) {
            // The isHeld check keeps repeated acquires from stacking on the same lock.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }

            if (forever) {
                keepAwake = true;
            }
        }
        else {

            if (wakeLock.isHeld()) {
                // Release with timeout
                final WakeLock heldLock = wakeLock;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // An acquire with forever inside the 10 s window sets keepAwake; the old
                        // lock is then still released once a newer lock holds the screen.
                        WakeLock current = wakeLock;
                        if ((!keepAwake || (current != null && current.isHeld())) && heldLock.isHeld()) {
                            heldLock.release();
                        }
                    }
                }, 10000L);
            }

            if (forever) {
                keepAwake = false;
            }
            wakeLock = null;
        }
    }

    public boolean isKeptAwake() {
        return keepAwake;
    }

    /**
     * Only forgets the owners; a held wake lock stays as it is.
     */
    public void clearOwnerLocks() {
        synchronized (ownerLocks) {
            ownerLocks.clear();
        }
    }
}
