/*
 * A checked exception for failed SOAP calls that carries either a wrapped cause or a message.
 */
package com.welvelia.android.upnp;

public class SoapException extends Exception {

    private static final long serialVersionUID = 1L;

    public SoapException(Throwable cause) {
        super(cause);
    }

    public SoapException(String detailMessage) {
        super(detailMessage);
    }
}
