/*
 * Declares VOD access: whether VOD is available and how to get a stream from another stream, from
 * a bookmark position or from an item. VodException wraps a VodErrorCode covering authentication,
 * casting, session and timeout failures.
 */
package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.vodnc.VodNCItem;

/**
 * Describe methods to support VOD
 */
public interface VodService2 {

    public class VodException extends ServiceException {
        public static class VodErrorCode extends ErrorType {
            public static final VodErrorCode NO_VOD_CONTENT = new VodErrorCode("NO_VOD_CONTENT");
            public static final VodErrorCode AUTHENT_ERROR = new VodErrorCode("AUTHENT_ERROR");
            public static final VodErrorCode NO_MORE_CAST_AVAILABLE = new VodErrorCode("NO_MORE_CAST_AVAILABLE");
            public static final VodErrorCode NO_RES_CAUSE_PIP_IN_USE = new VodErrorCode("NO_RES_CAUSE_PIP_IN_USE");
            public static final VodErrorCode SHARECAST_NOT_ALLOWED = new VodErrorCode("SHARECAST_NOT_ALLOWED");
            public static final VodErrorCode STREAM_READY_TIMEOUT = new VodErrorCode("STREAM_READY_TIMEOUT");
            public static final VodErrorCode SEEK_TIMEOUT = new VodErrorCode("SEEK_TIMEOUT");
            public static final VodErrorCode STOP_TIMEOUT = new VodErrorCode("STOP_TIMEOUT");
            public static final VodErrorCode NO_SESSION = new VodErrorCode("NO_SESSION");
            public static final VodErrorCode NOT_SUPER_USER = new VodErrorCode("NOT_SUPER_USER");

            /**
             * The argument is named detail but is passed to ErrorType as the code string; each
             * constant uses its own name.
             */
            public VodErrorCode(final String detail) {
                super(detail);
            }
        }
        /**
         * Only a code is accepted, so no detail message or cause is attached.
         */
        public VodException(VodErrorCode errorCode) {
            super(errorCode);
        }
    }

    boolean isVodAvailable() throws ServiceException;

    SFRStream getVodStream(SFRStream stream) throws ServiceException;

    /**
     * Same as getVodStream but with a bookmark position given as a long.
     */
    SFRStream getVodStreamAt(SFRStream stream, long bookmark) throws ServiceException;

    /**
     * Unlike the two methods above, this declares no checked exception.
     */
    SFRStream getVodStreamForItem(VodNCItem channel);
}
