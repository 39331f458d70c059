/*
 * Checked exception thrown by DeviceId when a stored identifier no longer matches the one read
 * now.
 */
package com.welvelia.android.util.device;

public class DeviceIdException extends Exception {

    private static final long serialVersionUID = -5643992074719149171L;


    public DeviceIdException() {
        super();
    }

    public DeviceIdException( final String message) {
        super( message);
    }
}
