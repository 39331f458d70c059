/*
 * Declares how an item is fetched for playback, with failures typed as ServiceException;
 * VodNcException wraps a VodNcErrorCode.
 */
package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.vodnc.VodNCItem;

/*
 *  Describe methods to play media
 *
 */
public interface VodNcItemService {

    VodNCItem getItemForPlayback(VodNCItem ch, boolean isFirstLoading) throws ServiceException;

    /**
     * Implement some VOD NC exception error codes
     */
    static class VodNcException extends ServiceException {
        /**
         * Each code string equals its constant's name.
         */
        public static class VodNcErrorCode extends ErrorType {
            public static final VodNcErrorCode NO_VOD_NC_CONTENT = new VodNcErrorCode("NO_VOD_NC_CONTENT");
            public static final VodNcErrorCode NOT_VALID_CONTENT = new VodNcErrorCode("NOT_VALID_CONTENT");

            public VodNcErrorCode(String code) {
                super(code);
            }
        };
        /**
         * The constructor takes any ErrorType, not only VodNcErrorCode.
         */
        public VodNcException(ErrorType errorType) {
            super(errorType);
        }
    }

}
