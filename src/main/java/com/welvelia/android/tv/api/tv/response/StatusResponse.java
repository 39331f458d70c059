/*
 * Base for API replies, holding the raw status string. parseStatus turns that string into a
 * StatusCode or null, and toApiError maps a code to a ServiceException for callers to throw.
 */
package com.welvelia.android.tv.api.tv.response;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.welvelia.android.tv.service.ServiceException;

/**
 * Base response carrying the status code returned by the API.
 *
 */

public class StatusResponse {

    @SerializedName("status")
    protected String status;


    /**
     * API status codes
     */
    public static enum StatusCode {
        GA0101,
        GA0102,
        GA0103,
        GA0104,
        GA0105,
        GA0106,
        GA0202,
        GA0402,
        GA0000,
        GA0203,
        GA0401,
        GA0201,
        UNKNOWN;


        /**
         * GA0000 maps to authentication required, GA0101 to an expired fixe token, and GA0104 and
         * GA0203 to bad account parameters; every other code, UNKNOWN included, becomes a network
         * error carrying the code's name.
         */
        public ServiceException toApiError() {
            final ServiceException e;
            switch(this){
                case GA0000:
                    e = new ServiceException(ServiceException.authenticationRequired);
                    break;

                case GA0101:
                    e = new ServiceException(ServiceException.casTokenExpiredFixe);
                    break;

                case GA0203:
                case GA0104:
                    e = new ServiceException(ServiceException.badAccountParameters);
                    break;

                default :
                    e = new ServiceException(ServiceException.networkGetError, name());
                    break;
            }
            return e;
        }
    }


    /**
     * Null means no error: the status is empty or missing, or it is GA0000 while canBeEmpty is
     * true. Example: GA0000 with canBeEmpty false returns GA0000, and GA0102 returns GA0102 either
     * way.
     */
    public StatusCode parseStatus(final boolean canBeEmpty) {
        StatusCode status = null;

        // Check error code.
        if (! TextUtils.isEmpty(this.status)) {
            try {
                status = StatusCode.valueOf(this.status);
                if (status != StatusCode.GA0000 || !canBeEmpty) {
                    // Keep the status as an error
                } else {
                    // Do not consider as an error
                    status = null;
                }
            } catch (IllegalArgumentException e) {
                // valueOf matches constant names exactly, so a string that does not match any
                // constant, a lowercase code included, is reported as UNKNOWN.
                status = StatusCode.UNKNOWN;
            }
        }

        return status;
    }
}
