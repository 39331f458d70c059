/*
 * Declares how accounts are looked up by Subscription type and AuthToken or by key, and how one is
 * selected. It also declares two checked exceptions for account failures. Both extend
 * ServiceException and start with errorType badAccountParameters. AccountStateException keeps an
 * AccountErrorReason and, optionally, the Bundle2 involved. AccountException maps a source service
 * (AGS, UPS, NC or UNKNOWN) plus a line kind (MOBILE or FIXE) onto an ErrorType from
 * AccountService2.AccountException. For UPS failures, the cause's UserData.UserDataException error
 * codes decide between terminated, moved to OTT and update failed.
 */
package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.Bundle2;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.UserData;

/**
 * getAccountByType declares ServiceException, getAccountByTypeOrFail declares AccountException,
 * and the key lookup declares AccountStateException, so a key lookup's caller can read the reason
 * and the Bundle2 from the failure.
 */
public interface AccountService {

    /**
     * Get the stream service
     *
     * @return the stream service
     */
    StreamService getAccountStatus();

    /**
     * Get an account by its type.
     *
     * @return the account
     * @throws ServiceException if an error occurs
     */
    Bundle2 getAccountByType(Subscription offerType, AuthToken token) throws ServiceException;

    /**
     * Get an account by its type.
     *
     * @return the account
     * @throws AccountException if an error occurs
     */
    Bundle2 getAccountByTypeOrFail(Subscription offerType, AuthToken token) throws AccountException;

    /**
     * Get an account by its key.
     *
     * @return the account
     * @throws AccountStateException if the account is not valid
     */
    Bundle2 getAccountByKey(String key, boolean check) throws AccountStateException;

    void selectAccount(String key);

    /**
     * Inner class to hold error types info, related to a specified account instance.
     */
    class AccountStateException extends ServiceException {

        /**
         * List of account error reasons.
         */
        public enum AccountErrorReason {

            /**
             * Each reason enters the detail text through name(), so renaming a constant changes
             * the messages built from it.
             */
            USER_KEY_NOT_FOUND, OBSOLETE_KEY, NO_USER_DATA, NO_NAME, NO_MSISDN, NO_AGS_CAS_TOKEN, NO_PROFILE_TOKEN, EMPTY_FIXE_PROFILE, EMPTY_MOBILE_PROFILE,
            NO_CRM_ID, BAD_TYPE, SHOULD_RENEW_UPS, SHALL_RENEW_UPS, SHOULD_RENEW_NC, SHALL_RENEW_NC, SHOULD_RENEW_AGS, SHALL_RENEW_AGS, BAD_INCONSISTENT_TYPE, NO_OTT_ID
        }

        /*
         * Members
         */

        private AccountErrorReason errorType2;
        /**
         * Stays null when the String-detail constructor is used, and the Bundle2 constructor
         * accepts a null account, so getAccount may return null.
         */
        private Bundle2 account;


        public AccountStateException(AccountErrorReason pErrorType, Bundle2 account) {
            // errorType is always badAccountParameters, and getErrorReason tells the reasons apart.
            // The reason also prefixes the detail, e.g. "NO_MSISDN: On null" for a null account.
            super(badAccountParameters, pErrorType.name() + ": On " + (account != null ? account.toString() : "null"));
            this.errorType2 = pErrorType;
            this.account = account;
        }

        /**
         * Leaves account null; reason OBSOLETE_KEY with detail "abc" stores detail "OBSOLETE_KEY:
         * abc", and getMessage() returns "BAD_ACCOUNT_PARAMETERS - OBSOLETE_KEY: abc".
         */
        public AccountStateException(AccountErrorReason pErrorType, String pDetail) {
            super(badAccountParameters, pErrorType.name() + ": " + pDetail);
            this.errorType2 = pErrorType;
        }

        /*
         * Getters
         */

        public AccountErrorReason getErrorReason() {
            return errorType2;
        }

        public Bundle2 getAccount() {
            return account;
        }

    }

    OfferResolver getOfferResolver();

    /**
     * Inner class to hold error types info, related to a specified account manage operation.
     */
    class AccountException extends ServiceException {

        /**
         * List of source services of possible errors.
         */
        public enum AccountErrorSource {

            UNKNOWN, AGS, UPS, NC
        }

        /*
         * Members
         */

        private AccountErrorSource errorSource;


        /*
         * C'tor
         */

        public AccountException(AccountErrorSource pErrorSource, Throwable pCause) {
            // Starts at badAccountParameters with a null detail; getMessage() and toString() read
            // the errorType field at call time, so the reassignment below also changes their text.
            super(badAccountParameters, pCause);
            this.errorSource = pErrorSource;

            // A null source, UPS or UNKNOWN keeps badAccountParameters; only AGS and NC are
            // resolved here, AGS always against MOBILE and NC always against FIXE.
            if (pErrorSource != null) {
                switch (pErrorSource) {
                    case AGS:
                        errorType = resolveErrorType(pErrorSource, ServiceInfo2.Kind.MOBILE, pCause);
                        break;
                    case NC:
                        errorType = resolveErrorType(pErrorSource, ServiceInfo2.Kind.FIXE, pCause);
                        break;
                }
            }
        }

        /**
         * Resolves against another kind without changing errorType: with source AGS the exception
         * holds the mobile AGS type, yet resolveErrorType(FIXE) returns
         * ACCOUNT_FIX_AGS_MANDATORY_UPDATE_FAILED. The stored source must not be null, since
         * switching on a null enum throws NullPointerException.
         */
        public ErrorType resolveErrorType(ServiceInfo2.Kind type) {
            return resolveErrorType(this.errorSource, type, getCause());
        }

        /**
         * Maps source and kind to an ErrorType; only the UPS case looks at the cause, and any
         * unlisted source gives the UNKNOWN variant for that kind.
         */
        private static ErrorType resolveErrorType(AccountErrorSource pErrorSource, ServiceInfo2.Kind pType, Throwable pCause) {
            ErrorType resolvedType;
            switch (pType) {
                case MOBILE:
                    switch (pErrorSource) {
                        case AGS:
                            resolvedType = AccountService2.AccountException.ACCOUNT_MOBILE_AGS_MANDATORY_UPDATE_FAILED;
                            break;
                        case NC:
                            resolvedType = AccountService2.AccountException.ACCOUNT_MOBILE_NC_MANDATORY_UPDATE_FAILED;
                            break;
                        // A cause that is a UserData.UserDataException listing
                        // UPS_LIGHT_MOBILE_RESILIE reports a terminated mobile account; any other
                        // cause, null included, reports the UPS update failure.
                        case UPS:
                            // Treat UPS_LIGHT_MOBILE_RESILIE
                            if (pCause != null && pCause instanceof UserData.UserDataException &&
                                    ((UserData.UserDataException) pCause).getErrors().contains(UserData.UserDataException.ErrorCode.UPS_LIGHT_MOBILE_RESILIE)) {
                                resolvedType = AccountService2.AccountException.ACCOUNT_MOBILE_TERMINATED;
                            } else {
                                resolvedType = AccountService2.AccountException.ACCOUNT_MOBILE_UPS_MANDATORY_UPDATE_FAILED;
                            }
                            break;
                        default:
                            resolvedType = AccountService2.AccountException.ACCOUNT_MOBILE_UNKNOWN_MANDATORY_UPDATE_FAILED;
                            break;
                    }
                    break;
                // FIXE and any other kind share this branch.
                case FIXE:
                default:
                    switch (pErrorSource) {
                        case AGS:
                            resolvedType = AccountService2.AccountException.ACCOUNT_FIX_AGS_MANDATORY_UPDATE_FAILED;
                            break;
                        case NC:
                            resolvedType = AccountService2.AccountException.ACCOUNT_FIX_NC_MANDATORY_UPDATE_FAILED;
                            break;
                        // The checks run in order, so a cause listing both
                        // UPS_LIGHT_INTERNET_RESILIE and UPS_LIGHT_INTERNET_RESILIE_BUT_OTT gives
                        // ACCOUNT_FIX_TERMINATED, not ACCOUNT_FIX_MOVED_TO_OTT.
                        case UPS:
                            // Catch UPS_LIGHT_INTERNET_RESILIE
                            if (pCause != null && pCause instanceof UserData.UserDataException &&
                                    ((UserData.UserDataException) pCause).getErrors().contains(UserData.UserDataException.ErrorCode.UPS_LIGHT_INTERNET_RESILIE)) {
                                resolvedType = AccountService2.AccountException.ACCOUNT_FIX_TERMINATED;
                            } else if (pCause != null && pCause instanceof UserData.UserDataException &&
                                    ((UserData.UserDataException) pCause).getErrors().contains(UserData.UserDataException.ErrorCode.UPS_LIGHT_INTERNET_RESILIE_BUT_OTT)) {
                                resolvedType = AccountService2.AccountException.ACCOUNT_FIX_MOVED_TO_OTT;
                            } else {
                                resolvedType = AccountService2.AccountException.ACCOUNT_FIX_UPS_MANDATORY_UPDATE_FAILED;
                            }
                            break;
                        default:
                            resolvedType = AccountService2.AccountException.ACCOUNT_FIX_UNKNOWN_MANDATORY_UPDATE_FAILED;
                            break;
                    }
                    break;
            }

            return resolvedType;
        }
    }
}
