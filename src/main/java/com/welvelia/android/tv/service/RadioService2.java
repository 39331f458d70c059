/*
 * Declares radio station access: listing, lookup by object or id, selection and recording the
 * station just started, with failures reported as RadioException.
 */
package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.channel.StreamItem;

import java.util.List;

/**
 * Describe methods for radio accessories
 *
 */
public interface RadioService2 {

    /**
     * Unlike the lookups below, listing declares no checked exception.
     */
    List<StreamItem> listRadios();

    StreamItem findRadio(final StreamItem radio) throws ServiceException;

    StreamItem lookupRadio(String radioId) throws ServiceException;

    public StreamItem selectRadio(StreamItem radio) throws ServiceException;

    /**
     * Records the station the player has just started.
     */
    void onRadioSelected(StreamItem radio);


    public static class RadioException extends ServiceException {
        /**
         * The constructor argument is named detail but is handed to ErrorType as the code string.
         */
        public static class RadioErrorCode extends ErrorType {
            public static final RadioErrorCode NO_RADIOS = new RadioErrorCode("NO_RADIOS");
            public static final RadioErrorCode LOOKUP_RADIO_ERROR = new RadioErrorCode("LOOKUP_RADIO_ERROR");
            public RadioErrorCode(final String detail) {
                super(detail);
            }
        }
        /**
         * Two constructors allow a RadioException with or without a detail string.
         */
        public RadioException(RadioErrorCode errorCode) {
            super(errorCode);
        }
        public RadioException(RadioErrorCode errorCode, String detail) {
            super(errorCode, detail);
        }
    }
}
