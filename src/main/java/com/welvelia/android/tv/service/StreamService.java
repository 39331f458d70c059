/*
 * Declares fetching CasUserData for a profile and crmId with a listener, failing with
 * StreamException, which adds a URL and label to ServiceException.
 */
package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.userdata.CasUserData;

public interface StreamService {

    CasUserData getStreamUrl(final String profile, final String crmId, EventListener2 pListener) throws StreamException;

    class StreamException extends ServiceException {

        private String url;
        private String label;

        public StreamException(ErrorType pErrorType) {
            // The detail repeats the code, so getStreamError yields getMessage() "GET_STREAM_ERROR
            // - GET_STREAM_ERROR".
            super(pErrorType, pErrorType.getCode());
        }

        public StreamException(ErrorType pErrorType, String url, String pMessage) {
            super(pErrorType, pErrorType.getCode() + ": " + pMessage);
            this.url = url;
            this.label = pMessage;
        }

        /*
         * Getters
         */

        public String getUrl() {
            return this.url;
        }

    }
}
