/*
 * Fans out lifecycle signals to two listener sets, span-count listeners and progress listeners.
 * Start maps to onRefresh and onComplete, stop maps to onDismiss and onCancel, and progress
 * forwards the same integer to onSpanCountChanged and onProgress. In each dispatch the span-count
 * set is notified before the progress set. A HashSet gives no order within a set, and registering
 * the same listener twice keeps one entry.
 */
package com.welvelia.android.tv.root;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import com.welvelia.android.tv.remote.callback.ProgressListener;
import com.welvelia.android.tv.root.callbacks.SpanCountListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifecycleDispatcher {

    private static final Logger log = LoggerFactory.getLogger(LifecycleDispatcher.class);

    private final Set<SpanCountListener> listeners = new HashSet<>();
    private final Set<ProgressListener> remoteListeners = new HashSet<>();

    public void addRemoteListener(ProgressListener listener) {
        remoteListeners.add(listener);
    }

    public void removeRemoteListener(ProgressListener listener) {
        remoteListeners.remove(listener);
    }

    /**
     * A progress listener may remove itself from inside its complete or cancel callback;
     * those dispatches iterate over a copy of the set.
     */
    public void dispatchStart() {
        for (SpanCountListener l : listeners) {
            l.onRefresh();
        }
        for (ProgressListener l : new ArrayList<>(remoteListeners)) {
            l.onComplete();
        }
    }

    public void dispatchStop() {
        for (SpanCountListener l : listeners) {
            l.onDismiss();
        }
        for (ProgressListener l : new ArrayList<>(remoteListeners)) {
            l.onCancel();
        }
    }

    public void dispatchProgress(int progress) {
        for (SpanCountListener l : listeners) {
            l.onSpanCountChanged(progress);
        }
        // Iterates the live set rather than a copy, unlike the start and stop dispatches.
        for (ProgressListener l : remoteListeners) {
            l.onProgress(progress);
        }
    }

}
