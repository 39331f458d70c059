// Stand-in for the cast companion library's CastException (not served here).
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class CastException extends Exception {

    public CastException() {
    }

    public CastException(String message) {
        super(message);
    }
}
