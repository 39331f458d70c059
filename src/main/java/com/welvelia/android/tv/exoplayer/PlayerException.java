/*
 * Checked exception that carries an ErrorType alongside an optional message or cause, so callers
 * can branch on getType() rather than on message text.
 */
package com.welvelia.android.tv.exoplayer;

public class PlayerException extends Exception {

    private ErrorType type;

    public PlayerException(ErrorType type) {
        super();
        this.type = type;
    }

    public PlayerException(ErrorType type, String detailMessage) {
        super(detailMessage);
        this.type = type;
    }

    public PlayerException(ErrorType type, Throwable throwable) {
        super(throwable);
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }

    /**
     * ContentSessionManager throws with every one of these values.
     */
    public enum ErrorType {
        CONTENT_NOT_SUPPORTED,
        MAX_DEVICE_ERROR,
        UNABLE_TO_ACQUIRE_ON_A_NOT_DRM_CONTENT,
        RIGHT_ACQUISITION_ERROR,
        RESET_SECURE_CLOCK_ERROR,
        CONTEXT_NOT_READY,
        CREATE_CONTENT_ERROR
    }
}
