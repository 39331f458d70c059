package com.welvelia.android.sea.error;

public class SeaException extends Exception {

    /** UID */
    private static final long serialVersionUID = -2054588506235649777L;

    /**
     * Constructor.
     * @param message message d'erreur
     */
    public SeaException(String message) {
        super(message);
    }

}
