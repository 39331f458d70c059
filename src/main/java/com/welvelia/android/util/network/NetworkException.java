/*
 * Checked, message-only exception that NetworkHelper throws when its retries find no active
 * network.
 */
package com.welvelia.android.util.network;

public class NetworkException extends Exception {

    private static final long serialVersionUID = 7964706539565390518L;

    public NetworkException(final String message) {
        super(message);
    }
}
