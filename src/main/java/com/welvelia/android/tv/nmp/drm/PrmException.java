package com.welvelia.android.tv.nmp.drm;

import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.StreamPlayer;

/**
 * A StreamPlayer.StreamException whose constructors pass their arguments unchanged to the
 * superclass, so error type, message and cause behave as they do there.
 */
public class PrmException extends StreamPlayer.StreamException {

    /** Serial id */
    private static final long serialVersionUID = -7222560130806376976L;

    /**
     * Construct exception form Error Type
     *
     * @param errorType
     *            the exception error type
     */
    public PrmException(final ServiceException.ErrorType errorType) {
        super(errorType);
    }

    /**
     * Construct exception from Error Code and detail message
     *
     * @param error
     *            the error code
     * @param detailMessage
     *            the detailed error message
     */
    public PrmException(final ServiceException.ErrorType error, final String detailMessage) {
        super(error, detailMessage);
    }

    /**
     * Construct exception from Error Code, detail message and root cause
     *
     * @param error
     *            the error code
     * @param detailMessage
     *            the detailed error message
     * @param cause
     *            the exception root cause
     */
    public PrmException(final ServiceException.ErrorType error, final String detailMessage, final Throwable cause) {
        super(error, detailMessage, cause);
    }

    /**
     * Error Code
     */
    public static class PrmErrorCode extends ServiceException.ErrorType {

        /** SDK Library Loading Failed */
        public static final PrmErrorCode SDK_LIBRARY_LOADING_FAILED = new PrmErrorCode("PRM_SDK_LIBRARY_LOADING_FAILED");

        /**
         * Every code's string is its constant name with a PRM_ prefix, as with
         * SDK_LIBRARY_LOADING_FAILED above.
         */
        public static final PrmErrorCode PAK_CORE_CREATION_FAILED = new PrmErrorCode("PRM_PAK_CORE_CREATION_FAILED");
        public static final PrmErrorCode PAK_CORE_DRM_AGENT_NOT_INITIALISED = new PrmErrorCode("PRM_PAK_CORE_DRM_AGENT_NOT_INITIALISED");
        public static final PrmErrorCode PAK_CORE_INITIALIZATION_FAILED = new PrmErrorCode("PRM_PAK_CORE_INITIALIZATION_FAILED");
        public static final PrmErrorCode UPDATE_ENTITLEMENT_SESSION_FAILED = new PrmErrorCode("PRM_UPDATE_ENTITLEMENT_SESSION_FAILED");
        public static final PrmErrorCode UPDATE_ENTITLEMENT_SESSION_NOT_ALLOWED = new PrmErrorCode("PRM_UPDATE_ENTITLEMENT_SESSION_NOT_ALLOWED");
        public static final PrmErrorCode NO_ENTITLEMENT_FOUND = new PrmErrorCode("PRM_NO_ENTITLEMENT_FOUND");
        public static final PrmErrorCode FETCH_LICENCE_FAILED = new PrmErrorCode("PRM_FETCH_LICENCE_FAILED");
        public static final PrmErrorCode MISSING_PROFILE_TOKEN = new PrmErrorCode("PRM_MISSING_PROFILE_TOKEN");

        /**
         * Construct a new Error Code
         *
         * @param errType
         *            the error type
         */
        public PrmErrorCode(final String errType) {
            // Public, so callers can create codes beyond the constants here. How two codes compare
            // is decided by ServiceException.ErrorType.
            super(errType);
        }

    }

}
