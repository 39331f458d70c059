/*
 * Pair of calls that suspend and continue work; TaskScheduler invokes both from its message
 * handler.
 */
package com.welvelia.android.util.cache;

public interface Pausable {
    
    void resume();
    
    void pause();
}
