/*
 * Groups child subscriptions so that they can all be unsubscribed together. The set is created
 * lazily and changed only under the object's lock. The volatile flag allows quick checks without
 * locking. After unsubscribe, the set is released and any child passed to add is unsubscribed
 * immediately instead of being stored.
 */
package rx.subscriptions;

import reactive.Subscription;
import reactive.exceptions.Exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CompositeSubscription implements Subscription {
    /**
     * Guarded by this. It is null until the first add and again after unsubscribe.
     */
    private Set<Subscription> subscriptions;
    private volatile boolean unsubscribed;

    @Override
    public boolean isUnsubscribed() {
        return this.unsubscribed;
    }

    public void add(Subscription s) {
        // A child that is already unsubscribed is dropped without being stored.
        if (s.isUnsubscribed()) {
            return;
        }
        if (!this.unsubscribed) {
            synchronized (this) {
                // Checked again under the lock, because unsubscribe may set the flag between the
                // unlocked check and acquiring the lock.
                if (!this.unsubscribed) {
                    if (this.subscriptions == null) {
                        this.subscriptions = new HashSet<>(4);
                    }
                    this.subscriptions.add(s);
                    return;
                }
            }
        }
        // Reached only when the composite is already unsubscribed. The child is unsubscribed
        // outside the lock.
        s.unsubscribe();
    }

    public void remove(Subscription s) {
        boolean unsubscribe = false;
        if (this.unsubscribed) {
            return;
        }
        synchronized (this) {
            if (!this.unsubscribed && this.subscriptions != null) {
                // Only a child that was actually in the set is unsubscribed. Removing an absent or
                // duplicate entry does nothing.
                unsubscribe = this.subscriptions.remove(s);
            }
        }
        if (unsubscribe) {
            // Called outside the lock, so the child's unsubscribe code never runs while this
            // object is locked.
            s.unsubscribe();
        }
    }

    @Override
    public void unsubscribe() {
        if (this.unsubscribed) {
            return;
        }
        Set<Subscription> subscriptions = null;
        synchronized (this) {
            // Only the thread that flips the flag detaches the set, so each child is unsubscribed
            // by one call.
            if (!this.unsubscribed) {
                this.unsubscribed = true;
                subscriptions = this.subscriptions;
                this.subscriptions = null;
            }
        }
        unsubscribeAll(subscriptions);
    }

    /**
     * Errors are collected rather than thrown at once, so every child is unsubscribed even if an
     * earlier one fails. The list, which is null when nothing failed, is then passed to
     * Exceptions.throwIfAny.
     */
    private static void unsubscribeAll(Collection<Subscription> subscriptions) {
        if (subscriptions != null) {
            List<Throwable> es = null;
            for (Subscription s : subscriptions) {
                try {
                    s.unsubscribe();
                } catch (Throwable e) {
                    if (es == null) {
                        es = new ArrayList<>();
                    }
                    es.add(e);
                }
            }
            Exceptions.throwIfAny(es);
        }
    }
}
