/*
 * Checked exception with a message and an optional cause, thrown when preparing the database
 * fails.
 */
package com.welvelia.android.tv.epg.cache2;

public class EpgCacheException extends Exception {
    public EpgCacheException(String msg) {
        super(msg);
    }

    public EpgCacheException(String msg, Throwable parent) {
        super(msg, parent);
    }
}
