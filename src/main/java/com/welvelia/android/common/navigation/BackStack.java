/*
 * Keeps a last-in-first-out history of navigation entries. Each entry holds a route key, its
 * arguments, a state bundle saved later and the panel position it was shown in. Callers push when
 * they navigate and pop or peek when they go back. Push replaces a top entry that has the same
 * key, so navigating to one route twice in a row does not stack a duplicate. removeByTransition,
 * setTransition and setState lock on the stack object while they iterate.
 */
package com.welvelia.android.common.navigation;

import android.os.Bundle;

import com.welvelia.android.common.KeyHandlingScreen;

import java.util.Iterator;
import java.util.Stack;

public class BackStack {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(BackStack.class);

    /**
     * Protected, so NavigationRouter in the same package can push entries back directly when it
     * undoes a failed back navigation, bypassing push's duplicate-key check.
     */
    protected final Stack<Entry> stack = new Stack<>();

    public static final class Entry {
        public final String key;
        public final Bundle bundle;
        public Bundle state;
        public KeyHandlingScreen.PanelPosition transition;

        public Entry(String key, Bundle bundle) {
            this.key = key;
            this.bundle = bundle;
        }

        @Override
        public String toString() {
            return "";
        }
    }

    public Entry pop() {
        // Returns null instead of throwing when the stack is empty, so callers can test the
        // result.
        return stack.isEmpty() ? null : stack.pop();
    }

    public Entry peek() {
        return stack.isEmpty() ? null : stack.peek();
    }

    public boolean popIfMatch(final String key) {
        if (key == null || stack.isEmpty()) {
            return false;
        }
        if (key.equals(stack.peek().key)) {
            stack.pop();
            return true;
        }
        return false;
    }

    public boolean removeEntry(final String key) {
        if (key == null) {
            return false;
        }

        // Stack iteration starts at the bottom (oldest) entry, so only the oldest entry with this
        // key is removed.
        for (final Iterator<Entry> iter = stack.iterator(); iter.hasNext(); ) {
            final Entry mEntry = iter.next();
            if (key.equals(mEntry.key)) {
                iter.remove();
                return true;
            }
        }

        return false;
    }

    public void clear() {
        stack.clear();
    }

    public void removeByTransition(final KeyHandlingScreen.PanelPosition transition) {
        synchronized (stack) {
            for (final Iterator<Entry> iter = stack.iterator(); iter.hasNext(); ) {
                final Entry mEntry = iter.next();
                if (mEntry.transition == transition) {
                    iter.remove();
                }
            }
        }
    }

    public void setTransition(String pRoute, Bundle state, KeyHandlingScreen.PanelPosition transition) {
        synchronized (stack) {
            for (Entry mNode : stack) {
                // Every entry with this route that has no transition yet receives it; entries that
                // already have a transition keep it.
                if ((mNode.key.equals(pRoute)) && (mNode.transition == null)) {
                    mNode.transition = transition;
                }
            }
        }
    }

    public void setState(String pRoute, Bundle state) {
        synchronized (stack) {
            // The loop runs from the bottom and stops at the first match, so only the oldest entry
            // with this route gets the state.
            for (Entry mNode : stack) {
                if (mNode.key.equals(pRoute)) {
                    mNode.state = state;
                    break;
                }
            }
        }
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public int size() {
        return stack.size();
    }

    public void push(final String key, final Bundle bundle) {
        // Example: with [a, b] on the stack, push("b", x) gives [a, b(x)], while push("a", x)
        // gives [a, b, a(x)], because only the top entry is compared.
        if (!stack.isEmpty() && stack.peek().key.equals(key)) {
            stack.pop();
        }
        stack.add(new Entry(key, bundle));
    }

    @Override
    public String toString() {
        return "";
    }

}
