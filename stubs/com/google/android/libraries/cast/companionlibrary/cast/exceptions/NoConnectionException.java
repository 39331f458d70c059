// Stand-in for the cast companion library's NoConnectionException (not served here).
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends java.io.IOException {

    public NoConnectionException() {
    }

    public NoConnectionException(String message) {
        super(message);
    }
}
