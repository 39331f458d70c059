/*
 * Factory methods for basic subscriptions. empty returns a fresh ActionSubscription that has no
 * action and is not yet unsubscribed. unsubscribed returns a single shared instance that always
 * reports true. create wraps an action that runs on the first unsubscribe.
 */
package rx.subscriptions;

import reactive.Subscription;
import reactive.functions.Action0;

public final class Subscriptions {
    private static final UnsubscribedSubscription UNSUBSCRIBED = new UnsubscribedSubscription();

    static final class UnsubscribedSubscription implements Subscription {
        @Override
        public void unsubscribe() {
        }

        @Override
        public boolean isUnsubscribed() {
            return true;
        }
    }

    public static Subscription empty() {
        // A new instance on each call. Its isUnsubscribed starts false and becomes true after
        // unsubscribe, unlike the shared instance from unsubscribed().
        return ActionSubscription.create();
    }

    public static Subscription unsubscribed() {
        return UNSUBSCRIBED;
    }

    public static Subscription create(Action0 unsubscribe) {
        return ActionSubscription.create(unsubscribe);
    }
}
