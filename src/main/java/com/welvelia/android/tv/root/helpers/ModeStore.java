/*
 * Interface for setting and reading an int mode, plus a fallback mode.
 */
package com.welvelia.android.tv.root.helpers;

public interface ModeStore {

    void setMode(int navMode);

    int getMode();

    int getFallbackMode();
}
