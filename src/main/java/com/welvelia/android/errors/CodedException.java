/*
 * Checked exception that carries an integer error code beside its message or cause. The code is
 * set by the constructors and exposed only through the protected field.
 */
package com.welvelia.android.errors;

@SuppressWarnings({"javadoc"})
public class CodedException extends Exception {

    private static final long serialVersionUID = -8328574793814772991L;
    // Only the constructor taking a cause keeps this -1 default.
    protected int errorCode = -1;

    public CodedException(int errorCode) {
        this.errorCode = errorCode;
    }

    public CodedException(Throwable cause) {
        super(cause);
    }

    public CodedException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
