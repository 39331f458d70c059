package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;

/**
 * Describe services required for media support
 *
 */
public interface MediaService {

    /**
     * Get the url for a channel/program
     *
     * @param channel is a valid channel
     * @param program is a valid program
     * @return the expected <code>StreamGroup</code> if it is available
     */
    StreamGroup resolveMediaUrl(SFRChannel channel, SFREpgProgram program) throws ServiceException;

    /**
     * Describe a generic Media Exception
     */
    public static class MediaException extends ServiceException {

        /**
         * These codes are declared here, but no constructor in this class accepts one.
         */
        public static class MediaErrorCode extends ErrorType {
            public static final MediaErrorCode BAD_JSON_RESPONSE = new MediaErrorCode("BAD_JSON_RESPONSE");
            public static final MediaErrorCode MEDIA_ERROR_RESPONSE = new MediaErrorCode("MEDIA_ERROR_RESPONSE");
            public MediaErrorCode(String code) {
                super(code);
            }
        }

        /**
         * Protected, so only subclasses and classes in this package can create one. It passes null
         * to the ServiceException constructor, so no error type is set at this level.
         */
        protected MediaException() {
            super(null);
        }
    };

}
