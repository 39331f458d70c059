/*
 * Defines the exception raised by the offline download provider and the named error codes it uses.
 * Every constructor passes its arguments straight to OtgService.OtgException, so the error type,
 * message and cause behave exactly as in that parent. The nested ErrorCode constants label
 * distinct failure situations such as a failed pause, resume or delete, missing metadata or
 * invalid storage.
 */
package com.welvelia.android.tv.nmp.otg.provider;

import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.ServiceException;

public class NmpOtgException extends OtgService.OtgException {

    private static final long serialVersionUID = -6406055610990927974L;

    /**
     * Use this form when both a readable message and an underlying cause are available; the other
     * three constructors take subsets of these.
     */
    public NmpOtgException(final ServiceException.ErrorType errorType, final String message, final Throwable cause) {
        super(errorType, message, cause);
    }

    public NmpOtgException(final ServiceException.ErrorType errorType) {
        super(errorType);
    }

    public NmpOtgException(final ServiceException.ErrorType errorType, final String message) {
        super(errorType, message);
    }

    public NmpOtgException(final ServiceException.ErrorType errorType, final Throwable cause) {
        super(errorType, cause);
    }

    /**
     * Each constant is a separate instance named by its own string, and the public constructor
     * lets further codes be made the same way.
     */
    public static class ErrorCode extends OtgService.OtgException.OtgErrorCode {

        public static final ErrorCode NMP_OTG_DOWNLOAD_STATE_FAILED = new ErrorCode("NMP_OTG_DOWNLOAD_STATE_FAILED");
        public static final ErrorCode NMP_OTG_DOWNLOAD_MANAGER_NOT_INITIALISED = new ErrorCode("NMP_OTG_DOWNLOAD_MANAGER_NOT_INITIALISED");
        public static final ErrorCode NMP_OTG_DOWNLOAD_MANAGER_TRANSACTION_FAILED = new ErrorCode("NMP_OTG_DOWNLOAD_MANAGER_TRANSACTION_FAILED");
        public static final ErrorCode NMP_OTG_META_DATA_NOT_FOUND = new ErrorCode("NMP_OTG_META_DATA_NOT_FOUND");
        public static final ErrorCode NMP_OTG_INVALID_STORAGE = new ErrorCode("NMP_OTG_INVALID_STORAGE");
        public static final ErrorCode NMP_OTG_UNEXPECTED_DOWNLOAD_STATE = new ErrorCode("NMP_OTG_UNEXPECTED_DOWNLOAD_STATE");
        public static final ErrorCode NMP_OTG_DOWNLOAD_ERROR = new ErrorCode("NMP_OTG_DOWNLOAD_ERROR");
        public static final ErrorCode NMP_OTG_CONTENT_NOT_FOUND = new ErrorCode("NMP_OTG_CONTENT_NOT_FOUND");
        public static final ErrorCode NMP_OTG_DOWNLOAD_PAUSE_FAILED = new ErrorCode("NMP_OTG_DOWNLOAD_PAUSE_FAILED");
        public static final ErrorCode NMP_OTG_DOWNLOAD_RESUME_FAILED = new ErrorCode("NMP_OTG_DOWNLOAD_RESUME_FAILED");
        public static final ErrorCode NMP_OTG_DOWNLOAD_DELETE_FAILED = new ErrorCode("NMP_OTG_DOWNLOAD_DELETE_FAILED");

        public ErrorCode(final String name) {
            super(name);
        }
    }
}
