/*
 * Holds one current subscription that is replaced over time. set unsubscribes the previous
 * subscription. unsubscribe ends the current one, and after that every later set unsubscribes its
 * argument immediately. The state is an immutable SerialState swapped with compareAndSet retry
 * loops, so no locks are taken.
 */
package rx.subscriptions;

import reactive.Subscription;

import java.util.concurrent.atomic.AtomicReference;

public final class SerialSubscription implements Subscription {
    /**
     * Starts with an empty subscription rather than null, so the first set always has a previous
     * one it can unsubscribe.
     */
    final AtomicReference<SerialState> state = new AtomicReference<>(new SerialState(false, Subscriptions.empty()));

    @Override
    public boolean isUnsubscribed() {
        return this.state.get().unsubscribed;
    }

    @Override
    public void unsubscribe() {
        AtomicReference<SerialState> localState = this.state;
        while (true) {
            SerialState oldState = localState.get();
            if (!oldState.unsubscribed) {
                // A failed compareAndSet means another thread changed the state, so the loop
                // rereads it and retries. Only the winning thread unsubscribes the old
                // subscription.
                if (localState.compareAndSet(oldState, oldState.markUnsubscribed())) {
                    oldState.subscription.unsubscribe();
                    return;
                }
            } else {
                return;
            }
        }
    }

    public void set(Subscription newSubscription) {
        if (newSubscription == null) {
            throw new IllegalArgumentException("Subscription can not be null");
        }
        AtomicReference<SerialState> localState = this.state;
        while (true) {
            SerialState oldState = localState.get();
            if (!oldState.unsubscribed) {
                if (localState.compareAndSet(oldState, oldState.withSubscription(newSubscription))) {
                    // The old subscription is unsubscribed after the swap succeeds. For example,
                    // set(a) followed by set(b) leaves b current and unsubscribes a.
                    oldState.subscription.unsubscribe();
                    return;
                }
            } else {
                // Once the holder is unsubscribed, a new subscription is never stored; it is ended
                // right away.
                newSubscription.unsubscribe();
                return;
            }
        }
    }

    /**
     * An immutable pair. Every change creates a new instance, so one compareAndSet on the
     * reference replaces both fields together.
     */
    static final class SerialState {
        final Subscription subscription;
        final boolean unsubscribed;

        SerialState(boolean unsubscribed, Subscription subscription) {
            this.unsubscribed = unsubscribed;
            this.subscription = subscription;
        }

        SerialState markUnsubscribed() {
            return new SerialState(true, this.subscription);
        }

        SerialState withSubscription(Subscription subscription) {
            return new SerialState(this.unsubscribed, subscription);
        }
    }
}
