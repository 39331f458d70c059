/*
 * A subscription that runs an optional action at most once, on the first unsubscribe. The
 * AtomicReference holds the pending action. Unsubscribing swaps in EMPTY_ACTION, and that sentinel
 * is also what isUnsubscribed tests for.
 */
package rx.subscriptions;

import reactive.Subscription;
import reactive.functions.Action0;

import java.util.concurrent.atomic.AtomicReference;

public final class ActionSubscription implements Subscription {
    /**
     * Sentinel compared by identity. It is never run in place of a real action.
     */
    static final Action0 EMPTY_ACTION = new Action0() {
        @Override
        public void call() {
        }
    };
    final AtomicReference<Action0> action;

    /**
     * Starts with a null action, so unsubscribe only marks the subscription as done and runs
     * nothing.
     */
    public ActionSubscription() {
        this.action = new AtomicReference<>();
    }

    private ActionSubscription(Action0 action0) {
        this.action = new AtomicReference<>(action0);
    }

    public static ActionSubscription create() {
        return new ActionSubscription();
    }

    public static ActionSubscription create(Action0 action0) {
        return new ActionSubscription(action0);
    }

    @Override
    public boolean isUnsubscribed() {
        return this.action.get() == EMPTY_ACTION;
    }

    @Override
    public void unsubscribe() {
        Action0 action0;
        // The cheap get() check skips the swap once the subscription is done. getAndSet lets only
        // one thread receive the original action; a racing thread gets EMPTY_ACTION back and
        // returns. A null action means there is nothing to run.
        if (this.action.get() == EMPTY_ACTION || (action0 = this.action.getAndSet(EMPTY_ACTION)) == null || action0 == EMPTY_ACTION) {
            return;
        }
        action0.call();
    }
}
