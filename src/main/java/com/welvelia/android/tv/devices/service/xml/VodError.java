/*
 * Maps error codes from the VOD web service to VodErrorCode values and carries a service error's
 * code, message and detail as a VodService.VodException. The constructor looks the message up in a
 * fixed table. For an expired CAS token or the five-device limit, it switches the inherited error
 * type from wsError to a more specific one. toString prints the type's code followed by whichever
 * fields are set.
 */
package com.welvelia.android.tv.devices.service.xml;

import com.welvelia.android.tv.service.VodService;

import java.util.HashMap;
import java.util.Map;

public class VodError extends VodService.VodException {

    /**
     * Filled once at class load; VOD_BAD_DEVICE_ID, VOD_CONTENT_UNAVAILABLE, NO_VOD_CONTENT and
     * the _MOBILE variant have no entry, so fromCode never returns them.
     */
    private static final Map<String, VodError.VodErrorCode> codeMap = new HashMap<String, VodError.VodErrorCode>() {
        private static final long serialVersionUID = 1L;
        {
            put("WC0099", VodErrorCode.VOD_SVOD_USER_NOT_RECOGNIZED_WC0099);
            put("WC0100", VodErrorCode.VOD_PASS_UNSUBSCRIBED_WC0100);
            put("WC0101", VodErrorCode.VOD_PRODUCT_NOT_FOUND_WC0101);
            put("WC0102", VodErrorCode.VOD_INVALID_PRODUCT_WC0102);
            put("WC0201", VodErrorCode.VOD_SVOD_USER_HAS_5_DEVICES_WC0201);
            put("WC0203", VodErrorCode.VOD_SVOD_ONLY_IN_FRANCE_WC0203);
            put("WC0204", VodErrorCode.VOD_ERR_WC0204);
            put("WC0205", VodErrorCode.VOD_ERR_WC0205);
            put("VODENT0072", VodErrorCode.VOD_VODENT0072);

            put("WCS_FAV_EXIST", VodErrorCode.VOD_FAVORITE_ALREADY_EXIST);

            put("CAS_TOKEN_EXPIRED", VodErrorCode.VOD_CAS_TOKEN_EXPIRED);

            put("_ERR_USER_AUTHORITY", VodErrorCode.VOD_ERR_USER_AUTHORITY);

            put("UNAVAILABLE_PURCHASE", VodErrorCode.VOD_UNAVAILABLE_PURCHASE);
        }
    };

    /**
     * Never returns null: an unmapped code, including null, gives VOD_UNKNOWN_ERROR, and matching
     * is exact and case-sensitive.
     */
    public static VodErrorCode fromCode(String code)  {
        VodErrorCode vodErrorCode = VodErrorCode.VOD_UNKNOWN_ERROR;
        VodErrorCode d = codeMap.get(code);
        if (d != null) {
            vodErrorCode = d;
        }
        return vodErrorCode;
    }

    public static enum VodErrorCode {
        VOD_SVOD_USER_NOT_RECOGNIZED_WC0099,
        VOD_PASS_UNSUBSCRIBED_WC0100,
        VOD_PRODUCT_NOT_FOUND_WC0101,
        VOD_INVALID_PRODUCT_WC0102,
        VOD_SVOD_USER_HAS_5_DEVICES_WC0201,
        VOD_SVOD_USER_HAS_5_DEVICES_WC0201_MOBILE,
        VOD_SVOD_ONLY_IN_FRANCE_WC0203,
        VOD_ERR_WC0204,
        VOD_ERR_WC0205,
        VOD_FAVORITE_ALREADY_EXIST,
        VOD_CAS_TOKEN_EXPIRED,

        VOD_CONTENT_UNAVAILABLE,

        VOD_ERR_USER_AUTHORITY,
        VOD_UNAVAILABLE_PURCHASE,
        VOD_BAD_DEVICE_ID,
        VOD_VODENT0072,
        VOD_UNKNOWN_ERROR,
        NO_VOD_CONTENT;
    }

    public String code;
    public String message;
    public String detail2;

    public VodError(final String code, final String message, final String detail) {
        super(VodErrorType.wsError, message);
        this.code = code;
        this.message = message;
        this.detail2 = detail;

        /* Affectation du type d'erreur VOD */
        final VodErrorCode vodErrorCode = fromCode(message);
        // The lookup uses message, not code, so message "CAS_TOKEN_EXPIRED" selects
        // casTokenExpiredFixe and "WC0201" selects userHas5DevicesFixe, while any other value
        // keeps wsError.
        if (vodErrorCode != null) {
            switch (vodErrorCode) {
            case VOD_CAS_TOKEN_EXPIRED:
                this.setErrorType(casTokenExpiredFixe);
                break;
            case VOD_SVOD_USER_HAS_5_DEVICES_WC0201:
                this.setErrorType(userHas5DevicesFixe);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public String toString() {
        // Example: code "WC0100", message "m" and a null detail print VodError{<type code>,
        // WC0100, m, }, keeping the trailing separator when detail is absent.
        StringBuffer s = new StringBuffer();
        s.append(getClass().getSimpleName()).append("{");
        s.append(getErrorType().getCode()).append(", ");
        if (code != null) {
            s.append(code).append(", ");
        }
        if (message != null) {
            s.append(message).append(", ");
        }
        if (detail2 != null) {
            s.append(detail2);
        }
        s.append("}");
        return s.toString();
    }
}
