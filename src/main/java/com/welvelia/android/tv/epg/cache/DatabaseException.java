/*
 * Checked exception with a message and optional cause, thrown when prepareDatabase cannot prepare
 * the database file.
 */
package com.welvelia.android.tv.epg.cache;

public class DatabaseException extends Exception {

    public DatabaseException(String detailMessage) {
        super(detailMessage);
    }

    public DatabaseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
