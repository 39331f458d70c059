package com.welvelia.android.errors;

@SuppressWarnings({"javadoc"})
public class CodedException extends Exception {

    private static final long serialVersionUID = -8328574793814772991L;
    // Every shown constructor overwrites this -1 default.
    protected int errorCode = -1;

    public CodedException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
