/*
 * Represents an error returned by the VOD web service as a VodService.VodException that stores the
 * service's source, code and detail strings. A static table maps code strings to the ErrorCode
 * enum, and any code it lacks maps to VOD_UNKNOWN_ERROR. The constructor starts from the wsError
 * type and replaces it for expired CAS tokens and for the five-device limit. toString joins the
 * type code and the fields that are not null.
 */
package com.welvelia.android.tv.vod.parse;

import com.welvelia.android.tv.service.VodService;

import java.util.HashMap;
import java.util.Map;

public class VodError extends VodService.VodException {
    // map error code to ErrorCode
    private static final Map<String, ErrorCode> errorsByCode = new HashMap<String, ErrorCode>() {
        private static final long serialVersionUID = 1L;

        {
            put("WC0099", ErrorCode.VOD_SVOD_USER_NOT_RECOGNIZED_WC0099);
            put("WC0100", ErrorCode.VOD_PASS_UNSUBSCRIBED_WC0100);
            put("WC0101", ErrorCode.VOD_PRODUCT_NOT_FOUND_WC0101);
            put("WC0102", ErrorCode.VOD_INVALID_PRODUCT_WC0102);

            put("WC0201", ErrorCode.VOD_SVOD_USER_HAS_5_DEVICES_WC0201);
            put("WC0203", ErrorCode.VOD_SVOD_ONLY_IN_FRANCE_WC0203);
            put("WC0204", ErrorCode.VOD_ERR_WC0204);
            put("WC0205", ErrorCode.VOD_ERR_WC0205);

            put("VODENT0072", ErrorCode.VOD_VODENT0072);

            put("WCS_FAV_EXIST", ErrorCode.VOD_FAVORITE_ALREADY_EXIST);

            put("CAS_TOKEN_EXPIRED", ErrorCode.VOD_CAS_TOKEN_EXPIRED);

            put("_ERR_USER_AUTHORITY", ErrorCode.VOD_ERR_USER_AUTHORITY);

            put("UNAVAILABLE_PURCHASE", ErrorCode.VOD_UNAVAILABLE_PURCHASE);
        }
    };

    public String source;
    public String code;
    public String detail;

    /**
     * A code that is missing from the table, or null, gives VOD_UNKNOWN_ERROR, so the result is
     * never null. Enum values with no entry in the table, such as NO_VOD_CONTENT, can never come
     * from this method.
     */
    public static ErrorCode fromCode(String code) {
        ErrorCode value = errorsByCode.get(code);
        return value == null ? ErrorCode.VOD_UNKNOWN_ERROR : value;
    }

    public VodError(String source, String code, String detail) {
        // Every instance starts with the wsError type, and the raw code is passed to the
        // superclass.
        super(VodErrorType.wsError, code);

        this.source = source;
        this.code = code;
        this.detail = detail;
        ErrorCode key = fromCode(code);
        if (key != null) {
            // Example: code "CAS_TOKEN_EXPIRED" maps to VOD_CAS_TOKEN_EXPIRED and sets
            // casTokenExpiredFixe, and "WC0201" sets userHas5DevicesFixe. Every other code keeps
            // wsError.
            switch (key) {
                case VOD_CAS_TOKEN_EXPIRED:
                    setErrorType(casTokenExpiredFixe);
                    break;
                case VOD_SVOD_USER_HAS_5_DEVICES_WC0201:
                    setErrorType(userHas5DevicesFixe);
                    break;
            }
        }
    }

    /**
     * The code is looked up again on each call, so changing the public code field changes the
     * result.
     */
    public ErrorCode getErrorCode() {
        return fromCode(this.code);
    }

    @Override
    public String toString() {
        StringBuffer value = new StringBuffer();

        // Example: source "s", code "WC0101" and a null detail give "VodError{<type code>, s,
        // WC0101, }", with the trailing separator kept.
        value.append(getClass().getSimpleName()).append("{");
        value.append(getErrorType().getCode()).append(", ");

        if (this.source != null) {
            value.append(this.source).append(", ");
        }

        if (this.code != null) {
            value.append(this.code).append(", ");
        }

        if (this.detail != null) {
            value.append(this.detail);
        }

        value.append("}");
        return value.toString();
    }

    public static enum ErrorCode {
        VOD_SVOD_USER_NOT_RECOGNIZED_WC0099, VOD_PASS_UNSUBSCRIBED_WC0100, VOD_PRODUCT_NOT_FOUND_WC0101, VOD_INVALID_PRODUCT_WC0102, VOD_SVOD_USER_HAS_5_DEVICES_WC0201, VOD_SVOD_USER_HAS_5_DEVICES_WC0201_MOBILE, VOD_SVOD_ONLY_IN_FRANCE_WC0203, VOD_ERR_WC0204, VOD_ERR_WC0205, VOD_FAVORITE_ALREADY_EXIST, VOD_CAS_TOKEN_EXPIRED, VOD_CONTENT_UNAVAILABLE, VOD_ERR_USER_AUTHORITY, VOD_UNAVAILABLE_PURCHASE, VOD_BAD_DEVICE_ID, VOD_VODENT0072, VOD_UNKNOWN_ERROR, NO_VOD_CONTENT
    }
}
