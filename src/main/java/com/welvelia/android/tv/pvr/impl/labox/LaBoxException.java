/*
 * Declares the error kinds raised by the box recording service and, once the class loads, links
 * most of them to a user-facing string resource through the inherited errorMessages table, so a
 * kind with no entry there gets no dedicated text. The constructors only forward to PvrException,
 * except the one taking a cause and a message, which inherits the cause's error kind.
 */
package com.welvelia.android.tv.pvr.impl.labox;

import android.os.Bundle;

import com.welvelia.android.tv.pvr.PvrException;
import com.welvelia.android.tv.pvr.PvrResources;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceException.ErrorType;

public class LaBoxException extends PvrException {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -5840203230302414476L;

    /* Errors Types */
    public final static ErrorType errorCodeInvalid = new ErrorType("CODE_INVALID");
    public final static ErrorType errorNoSmartCardInBox = new ErrorType("NO_SMART_CARD_IN_BOX");
    public final static ErrorType errorUnknownAction = new ErrorType("UNKNOWN_ACTION");
    public final static ErrorType errorNoStbTokenAvailable = new ErrorType("NO_STB_TOKEN_AVAILABLE");
    public final static ErrorType errorDiskFull = new ErrorType("DISK_FULL");
    public final static ErrorType errorDiskQuota = new ErrorType("DISK_QUOTA");
    public final static ErrorType errorNotUserStb = new ErrorType("NOT_USER_STB");

    static {

        // Invalid code, unknown action and missing token all share the generic unknown-error
        // string; only the smart card case and the two disk cases get their own text.
        errorMessages.put(errorCodeInvalid, PvrResources.StringIds.common_pvr_error_unknown);
        errorMessages.put(errorNoSmartCardInBox, PvrResources.StringIds.laboxfibre_pvr_error_no_smart_card_in_box);
        errorMessages.put(errorUnknownAction, PvrResources.StringIds.common_pvr_error_unknown);
        errorMessages.put(errorNoStbTokenAvailable, PvrResources.StringIds.common_pvr_error_unknown);
        errorMessages.put(errorDiskFull, PvrResources.StringIds.laboxfibre_pvr_error_hdd_full);
        errorMessages.put(errorDiskQuota, PvrResources.StringIds.laboxfibre_pvr_error_hdd_quota);
    }


    public LaBoxException(ErrorType pErrorType) {
        super(pErrorType);
    }

    public LaBoxException(ErrorType pErrorType, Bundle pFormatArgs, String pMessage) {
        super(pErrorType, pFormatArgs, pMessage);
    }

    public LaBoxException(ErrorType pErrorType, String pMessage) {
        super(pErrorType, pMessage);
    }

    public LaBoxException(ErrorType pErrorType, Throwable pCause) {
        super(pErrorType, pCause);
    }

    /**
     * Keeps the error kind of a ServiceException cause, otherwise uses unknown, and joins both
     * messages: pMessage "getRecords" with a cause saying "timeout" gives "getRecords / timeout".
     * pCause must not be null, because its message is read unconditionally.
     */
    public LaBoxException(Throwable pCause, String pMessage) {
        super((pCause instanceof ServiceException) ?
                ((ServiceException) pCause).getErrorType() : unknown,
                String.format("%s / %s",
                pMessage, pCause.getMessage()));
    }

}
