/*
 * Marks user data types as serializable and carries the exception used to report inconsistent user
 * data. The exception gathers a list of error codes and the offending data through its builder,
 * which sets the exception's detail text again after each change.
 */
package com.welvelia.android.tv.model.userdata;

import com.welvelia.android.tv.service.ServiceException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Marker interface for user data
 * Used to simplify user data typing
 */
public interface UserData extends Serializable {

    /**
     * Exception thrown when a user has inconsistent user data
     */
    class UserDataException extends ServiceException {
        public enum ErrorCode {
            EMPTY_USER_DATA,
            INCONSISTENT_TYPE,

            UPS_LIGHT_NO_MSISDN,
            UPS_LIGHT_NO_PROFILE_TOKEN,
            UPS_LIGHT_EMPTY_FIXE_PROFILE,
            UPS_LIGHT_EMPTY_MOBILE_PROFILE,
            UPS_LIGHT_NO_CRM_ID,
            UPS_LIGHT_MOBILE_RESILIE,
            UPS_LIGHT_INTERNET_RESILIE,
            UPS_LIGHT_INTERNET_RESILIE_BUT_OTT,
            UPS_LIGHT_NO_ID_OTT,
            UPS_LIGHT_EMPTY_OTT_PROFILE,

            NC_AUTH_NO_NC_ID,
            NC_AUTH_NO_PROFILE_TOKEN,
            NC_AUTH_NO_PROFILE_ID,
            NC_AUTH_NO_STB_TOKEN,
            NC_AUTH_NO_MAC_ADDRESS,
            NC_AUTH_NO_SMART_CARD_ID,

            NO_APP_SETTINGS,
            APP_SETTINGS_INCONSISTENT_OFFER_ID,
            DEAD_APP_SETTINGS
        }

        public UserDataException() {
            super(badAccountParameters);

        }

        public static final UserDataExceptionBuilder builder() {
            return new UserDataExceptionBuilder();
        }

        @Override
        public String toString() {
            return "";
        }

        /**
         * Starts empty; getErrors returns the live list, so the caller sees later additions and
         * can change it.
         */
        private List<ErrorCode> errors = new ArrayList<>();

        public List<ErrorCode> getErrors() {
            return errors;
        }

        private UserData userData;

        public static class UserDataExceptionBuilder {
            private UserDataException exception;

            protected UserDataExceptionBuilder() {
                this.exception = new UserDataException();
            }

            /**
             * Returns the single exception made in the constructor; the builder keeps no copy, so
             * calling build twice gives the same object.
             */
            public UserDataException build() {
                return exception;
            }

            public boolean hasErrors() {
                // Used to decide whether to throw: true once addError has been called at least
                // once.
                return !exception.errors.isEmpty();
            }


            // Setters


            public UserDataExceptionBuilder setUserData(UserData userData) {
                exception.userData = userData;
                exception.setDetail(exception.toString());
                return this;
            }

            public UserDataExceptionBuilder addError(ErrorCode error) {
                // Duplicate codes are kept. The detail is set again from toString on each call, as
                // in setUserData, so whichever call comes last sets it.
                exception.errors.add(error);
                exception.setDetail(exception.toString());
                return this;
            }
        }
    }
}
