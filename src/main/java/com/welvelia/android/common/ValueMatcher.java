package com.welvelia.android.common;

/**
 * A screen that takes part in the back handling of its NavigationController: each call tells
 * whether the screen handled the back key code or the back request.
 */
public interface ValueMatcher {

    boolean matchesCode(int code);

    boolean matchesState(boolean state);
}
