/*
 * Checked exception PimsClient throws for validation, encryption and network failures, optionally
 * with a cause.
 */
package com.welvelia.android.tv.pims.client;

public class PimsException extends Exception {

    public PimsException() {
    }

    public PimsException(String detailMessage) {
        super(detailMessage);
    }

    public PimsException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
