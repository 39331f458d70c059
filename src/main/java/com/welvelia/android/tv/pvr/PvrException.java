/*
 * Defines the recording-service exception with its own error types and maps each to a string
 * resource id for its message. The static block adds entries to the inherited errorMessages map
 * when the class is loaded, and getRecordErrorCode looks up the current errorType there, falling
 * back to the generic unknown message. The constructors only pass their arguments on to
 * RecordService.RecordException.
 */
package com.welvelia.android.tv.pvr;

import android.os.Bundle;

import com.welvelia.android.tv.service.RecordService;
import com.welvelia.android.tv.service.ServiceException;

public class PvrException extends RecordService.RecordException {

    private static final long serialVersionUID = -4770614708798027242L;

    /**
     * These constants are the keys registered in the static block below.
     */
    public static final ServiceException.ErrorType WRONG_PARAMETERS = new ServiceException.ErrorType("WRONG_PARAMETERS");
    public static final ServiceException.ErrorType RECORD_CONFLICT = new ServiceException.ErrorType("RECORD_CONFLICT");
    public static final ServiceException.ErrorType RECORD_NOT_FOUND = new ServiceException.ErrorType("RECORD_NOT_FOUND");
    public static final ServiceException.ErrorType ERROR_SCHEDULED_END_DATE_BEFORE_NOW = new ServiceException.ErrorType("ERROR_SCHEDULED_END_DATE_BEFORE_NOW");
    public static final ServiceException.ErrorType STB_NOT_AVAILABLE = new ServiceException.ErrorType("STB_NOT_AVAILABLE");
    public static final ServiceException.ErrorType STB_NOT_RESPONDING = new ServiceException.ErrorType("STB_NOT_RESPONDING");
    public static final ServiceException.ErrorType NOT_HANDLED_PERIODICITY = new ServiceException.ErrorType("NOT_HANDLED_PERIODICITY");
    public static final ServiceException.ErrorType NO_HDD_AVAILABLE = new ServiceException.ErrorType("NO_HDD_AVAILABLE");
    public static final ServiceException.ErrorType COMPLETE_RECORD_FAILED = new ServiceException.ErrorType("COMPLETE_RECORD_FAILED");

    static {
        // STB_NOT_AVAILABLE and COMPLETE_RECORD_FAILED get no entry, so they resolve through the
        // default; WRONG_PARAMETERS and NOT_HANDLED_PERIODICITY are mapped explicitly to that same
        // unknown text.
        errorMessages.put(WRONG_PARAMETERS, PvrResources.StringIds.common_pvr_error_unknown);
        errorMessages.put(RECORD_CONFLICT, PvrResources.StringIds.common_pvr_error_record_conflict);
        errorMessages.put(RECORD_NOT_FOUND, PvrResources.StringIds.common_pvr_error_record_not_found);
        errorMessages.put(ERROR_SCHEDULED_END_DATE_BEFORE_NOW, PvrResources.StringIds.common_pvr_error_scheduleEndDateBeforeNow);
        errorMessages.put(STB_NOT_RESPONDING, PvrResources.StringIds.common_pvr_error_stb_not_responding);
        errorMessages.put(NOT_HANDLED_PERIODICITY, PvrResources.StringIds.common_pvr_error_unknown);
        errorMessages.put(NO_HDD_AVAILABLE, PvrResources.StringIds.common_pvr_error_no_hdd_available);
        errorMessages.put(networkGetError, PvrResources.StringIds.common_pvr_error_network_get_error);
    }

    /**
     * Constructeur d'exception pour le service.
     *
     * @param errorType type de l'erreur.
     */
    public PvrException(final ServiceException.ErrorType errorType) {
        super(errorType);
    }

    /**
     * Constructeur d'exception avec la gestion d'un message.
     *
     * @param errorType type de l'erreur.
     * @param message   message détaillant l'erreur.
     */
    public PvrException(final ServiceException.ErrorType errorType, final String message) {
        super(errorType, message);
    }

    /**
     * Passes a Bundle of extra details to the parent along with the type and message.
     */
    public PvrException(ServiceException.ErrorType errorType, Bundle additionalInformations, String message) {
        super(errorType, additionalInformations, message);
    }

    /**
     * Constructeur d'exception à partir d'une autre.
     *
     * @param errorType type de l'erreur.
     * @param exception exception cause de l'exception courante.
     */
    public PvrException(final ServiceException.ErrorType errorType, final Throwable exception) {
        super(errorType, exception);
    }

    /**
     * Takes no error type of its own, so what getRecordErrorCode finds depends on the type the
     * parent assigns.
     */
    public PvrException(Throwable exception, String message) {
        super(exception, message);
    }

    @Override
    public int getRecordErrorCode() {
        // For example RECORD_CONFLICT yields common_pvr_error_record_conflict, while a type with
        // no entry gives null and takes the else branch.
        Integer msgRes = errorMessages.get(errorType);
        if (msgRes != null) {
            return msgRes;
        } else {
            return getDefaultErrorCode();
        }
    }

    /**
     * Public and non-final, so a subclass can change the fallback used for unmapped types.
     */
    public int getDefaultErrorCode() {
        return PvrResources.StringIds.common_pvr_error_unknown;
    }
}
