/*
 * Checked exception for the service layer that carries a shared ErrorType code and an optional
 * detail string. The static constants are ready-made codes. ErrorType equality compares codes
 * ignoring case, so a code built elsewhere with the same letters matches a constant. Constructors
 * put code and details into the Throwable message, but getMessage() and toString() ignore that
 * text. They rebuild it from the errorType and detail fields, which setErrorType and setDetail can
 * change later, and subclasses such as the account and stream exceptions reuse those fields.
 */
package com.welvelia.android.tv.service;

import java.io.Serializable;

public class ServiceException extends Exception {

    /**
     * Each constant's code is the text that getMessage() and toString() print; since equals
     * ignores case, a type built from "no_network" would equal noNetwork.
     */
    public static final ErrorType noNetwork = new ErrorType("NO_NETWORK");
    public static final ErrorType noMobileNetwork = new ErrorType("NO_MOBILE_NETWORK");
    public static final ErrorType authenticationRequired = new ErrorType("AUTHENTICATION_REQUIRED");

    public static final ErrorType agsAvailableOnlyForCollab = new ErrorType("AGS_AVAILABLE_ONLY_FOR_COLLAB");

    public static final ErrorType agsGetCredentialsDefault = new ErrorType("AGS_GET_CREDENTIALS_DEFAULT");
    public static final ErrorType agsGetCredentialsWifiDisconnectionError = new ErrorType("AGS_GET_CREDENTIALS_WIFI_DISCONNECTION_ERROR");
    public static final ErrorType agsGetCredentialsNoMobileNetworkError = new ErrorType("AGS_GET_CREDENTIALS_NO_MOBILE_NETWORK_ERROR");
    public static final ErrorType agsToCasDefault = new ErrorType("AGS_TO_CAS_DEFAULT");
    public static final ErrorType agsToCasBadCredentialsError = new ErrorType("AGS_TO_CAS_BAD_CREDENTIALS_ERROR");

    public static final ErrorType networkGetError = new ErrorType("NETWORK_GET_ERROR");
    public static final ErrorType networkUnknownHost = new ErrorType("NETWORK_UNKNOWN_HOST");
    public static final ErrorType networkBadAuthCredentials = new ErrorType("NETWORK_BAD_AUTH_CREDENTIALS");
    public static final ErrorType network302Redirect = new ErrorType("NETWORK_302_REDIRECT");
    public static final ErrorType network304NotModified = new ErrorType("NETWORK_304_NOT_MODIFIED");

    public static final ErrorType notImplementedException = new ErrorType("NOT_IMPLEMENTED_EXCEPTION");
    public static final ErrorType byDesignException = new ErrorType("BY_DESIGN_EXCEPTION");

    public static final ErrorType userHas5DevicesMobile = new ErrorType("USER_HAS_5_DEVICES_MOBILE");
    public static final ErrorType userHas5DevicesFixe = new ErrorType("USER_HAS_5_DEVICES_FIXE");

    public static final ErrorType contentNotSupported = new ErrorType("CONTENT_NOT_SUPPORTED");
    public static final ErrorType noImage = new ErrorType("NO_IMAGE");

    public static final ErrorType drmRightsExpired = new ErrorType("DRM_RIGHTS_EXPIRED");
    public static final ErrorType drmBadCustomdata = new ErrorType("DRM_BAD_CUSTOMDATA");
    public static final ErrorType drmBadCustomdataNoEntitlement = new ErrorType("DRM_BAD_CUSTOMDATA_NO_ENTITLEMENT");

    public static final ErrorType dbError = new ErrorType("DB_ERROR");

    public static final ErrorType unknown = new ErrorType("UNKNOWN");
    public static final ErrorType unavailable = new ErrorType("UNAVAILABLE");
    public static final ErrorType outOfMemory = new ErrorType("OUT_OF_MEMORY");

    public static final ErrorType preCheckNoNetworkAvailable = new ErrorType("PRE_CHECK_STREAM_ERROR_NETWORK_NO_NETWORK_AVAILABLE");
    public static final ErrorType preCheckNetworkNotAuthorized = new ErrorType("PRE_CHECK_STREAM_ERROR_NETWORK_NOT_AUTHORIZED");
    public static final ErrorType preCheckLive3gNotAuthorized = new ErrorType("PRE_CHECK_STREAM_ERROR_LIVE_3G_NOT_AUTHORIZED");
    public static final ErrorType preCheckLiveWifiNotAuthorized = new ErrorType("PRE_CHECK_STREAM_ERROR_LIVE_WIFI_NOT_AUTHORIZED");
    public static final ErrorType preCheckLiveOutsideLaboxNotAuthorized = new ErrorType("PRE_CHECK_STREAM_ERROR_LIVE_OUTSIDE_LABOX_NETWORK_NOT_AUTHORIZED");
    public static final ErrorType preCheckReplayOutsideLaboxNotAuthorized = new ErrorType("PRE_CHECK_STREAM_ERROR_REPLAY_OUTSIDE_LABOX_NETWORK_NOT_AUTHORIZED");
    public static final ErrorType preCheckNoNetworkToFetchRight = new ErrorType("PRE_CHECK_NO_NETWORK_AVAILABLE_TO_FETCH_RIGHT");

    public static final ErrorType fetchRightsError = new ErrorType("FETCH_RIGHTS_ERROR");
    public static final ErrorType getStreamError = new ErrorType("GET_STREAM_ERROR");
    public static final ErrorType getStreamCancelled = new ErrorType("GET_STREAM_CANCELLED");
    public static final ErrorType streamConcurentAccessHttp403 = new ErrorType("STREAM_CONCURENT_ACCESS_HTTP_403");
    public static final ErrorType behindLiveWindowException = new ErrorType("BEHIND_LIVE_WINDOW_EXCEPTION");
    public static final ErrorType internalServerError500 = new ErrorType("INTERNAL_SERVER_ERROR_500");
    public static final ErrorType streamError = new ErrorType("STREAM_ERROR");
    public static final ErrorType readStreamError = new ErrorType("READ_STREAM_ERROR");

    public static final ErrorType fixeAccountRequired = new ErrorType("FIXE_ACCOUNT_REQUIRED");

    public static final ErrorType remotePvrNotAvailableForFixeAccount = new ErrorType("REMOTE_PVR_NOT_AVAILABLE_FOR_THIS_FIXE_ACCOUNT");
    /**
     * Every account exception in AccountService starts from this code.
     */
    public static final ErrorType badAccountParameters = new ErrorType("BAD_ACCOUNT_PARAMETERS");
    public static final ErrorType accountTypeMobileAlreadyActivated = new ErrorType("ACCOUNT_TYPE_MOBILE_ALREADY_ACTIVATED");
    public static final ErrorType accountTypeFixAlreadyActivated = new ErrorType("ACCOUNT_TYPE_FIX_ALREADY_ACTIVATED");
    public static final ErrorType badAccountCredentials = new ErrorType("BAD_ACCOUNT_CREDENTIALS");
    public static final ErrorType accountLocked = new ErrorType("ACCOUNT_LOCKED");
    public static final ErrorType casTokenExpiredMobile = new ErrorType("CAS_TOKEN_EXPIRED_MOBILE");
    public static final ErrorType casTokenExpiredFixe = new ErrorType("CAS_TOKEN_EXPIRED_FIXE");

    public static final ErrorType badMethodParameters = new ErrorType("BAD_METHOD_PARAMETERS");
    public static final ErrorType contextNotInitialized = new ErrorType("CONTEXT_NOT_INITIALIZED");

    public static final ErrorType chromecastLiveNotAuthorized = new ErrorType("CHROMECAST_LIVE_NOT_AUTHORIZED");
    public static final ErrorType chromecastLiveChannelNotAuthorized = new ErrorType("CHROMECAST_LIVE_CHANNEL_NOT_AUTHORIZED");
    public static final ErrorType chromecastVodNotAuthorized = new ErrorType("CHROMECAST_VOD_NOT_AUTHORIZED");
    public static final ErrorType chromecastCatchupNotAuthorized = new ErrorType("CHROMECAST_CATCHUP_NOT_AUTHORIZED");
    public static final ErrorType chromecastCatchupChannelNotAuthorized = new ErrorType("CHROMECAST_CATCHUP_CHANNEL_NOT_AUTHORIZED");

    /**
     * Public and mutable; getMessage() and toString() read it on each call, so reassigning it, as
     * AccountException does, changes their output.
     */
    public ErrorType errorType;
    /**
     * Null unless set by a detail constructor or setDetail; the constructor with two String
     * details keeps only the previous one here.
     */
    public String detail;


    /**
     * The message is the code alone, e.g. "NO_NETWORK" for noNetwork, and detail stays null; a
     * null type throws NullPointerException from getCode().
     */
    public ServiceException(final ErrorType pErrorType) {
        super(pErrorType.getCode());
        this.errorType = pErrorType;
    }

    /**
     * With unknown and "x", the Throwable message is "UNKNOWN/x" while getMessage() returns
     * "UNKNOWN - x".
     */
    public ServiceException(final ErrorType pErrorType, final String pDetail) {
        super(pErrorType.getCode() + "/" + pDetail);
        this.errorType = pErrorType;
        this.detail = pDetail;
    }

    public ServiceException(final ErrorType pErrorType, final String pDetail, final Throwable pCause) {
        super(pErrorType.getCode() + "/" + pDetail, pCause);
        this.errorType = pErrorType;
        this.detail = pDetail;
    }

    /**
     * Both details reach the Throwable message, yet only the previous one is kept: (unknown, "a",
     * "b") gives message "UNKNOWN/a/b", detail "b" and getMessage() "UNKNOWN - b".
     */
    public ServiceException(final ErrorType pErrorType, final String pDetail, final String pPreviousDetail) {
        super(pErrorType.getCode() + "/" + pDetail + "/" + pPreviousDetail);
        this.errorType = pErrorType;
        this.detail = pPreviousDetail;
    }

    /**
     * Keeps the cause for chaining with detail null, so getMessage() prints the code alone.
     */
    public ServiceException(final ErrorType pErrorType, final Throwable pCause) {
        super(pErrorType.getCode(), pCause);
        this.errorType = pErrorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(final ErrorType pErrorType) {
        errorType = pErrorType;
    }

    /**
     * Built on each call from the current fields rather than the constructor's message; it returns
     * "" when both are null, and an empty detail still adds the separator, e.g. "NO_NETWORK - ".
     */
    public String getMessage() {
        StringBuffer buffer = new StringBuffer();
        if (errorType != null) {
            buffer.append(errorType.getCode());
        }
        if (detail != null) {
            buffer.append(" - ");
            buffer.append(detail);
        }
        return buffer.toString();
    }

    public void setDetail(String pDetail) {
        this.detail = pDetail;
    }

    /**
     * Prefixed with the runtime class's simple name, e.g. "StreamException{GET_STREAM_ERROR, x}";
     * unlike getMessage(), it drops an empty detail. errorType must not be null, since its code is
     * read without a check.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("{");
        buffer.append(getErrorType().getCode());
        if (detail != null && !detail.isEmpty()) {
            buffer.append(", ").append(detail);
        }

        buffer.append("}");
        return buffer.toString();
    }

    /**
     * A value type known only by its code; the constants above are shared instances, but equality
     * and hashing go by code, so serialized copies still match them.
     */
    public static class ErrorType implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * Must not be null for equals, since comparing calls code.equalsIgnoreCase on it.
         */
        private final String code;


        public ErrorType(final String pCode) {
            this.code = pCode;
        }

        public String getCode() {
            return code;
        }

        public boolean equals(Object pObject) {
            boolean result;

            if (this == pObject) {
                result = true;
            } else if (!(pObject instanceof ErrorType)) {
                result = false;
            } else {
                // Subclass instances such as VodErrorType also compare by code alone; if the codes
                // differ, Object.equals decides, and the identity check above has already ruled
                // that out.
                result = code.equalsIgnoreCase(((ErrorType) pObject).getCode()) ? true : super.equals(pObject);
            }

            return result;
        }

        @Override
        public int hashCode() {
            // Passes each character through upper then lower case, so codes that are equal
            // ignoring case hash alike: "Ab" and "aB" both give 31*97+98 = 3105; a null code
            // hashes to 0.
            int hash = 0;
            if (code != null) {
                for (int i = 0; i < code.length(); i++) {
                    hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(code.charAt(i)));
                }
            }
            return hash;
        }

        @Override
        public String toString() {
            return "Type{" + code + "}";
        }
    }
}
