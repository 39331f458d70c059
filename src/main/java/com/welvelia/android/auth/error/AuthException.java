/*
 * Account error of the login flow, carrying one of ten auth error types. fromStatusCode turns a
 * numeric status into such a type, and localizedMessageFor turns a type into a string resource, so
 * a status reaches the user as a message by chaining the two. The constructors take either an
 * error type directly or another Throwable to wrap.
 */
package com.welvelia.android.auth.error;

import android.content.Context;

import com.welvelia.android.auth.R;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthException extends AccountService2.AccountException {

    private static final Logger log = LoggerFactory.getLogger(AuthException.class);

    /**
     * localizedMessageFor compares these by identity, so another ErrorType built with the same
     * code string would get the generic message.
     */
    public static final ServiceException.ErrorType ERROR_AU01 = new ErrorType("CAS_NC_ERR_AUTH_AU01");
    public static final ErrorType ERROR_AU02 = new ErrorType("CAS_NC_ERR_AUTH_AU02");
    public static final ErrorType ERROR_AU03 = new ErrorType("CAS_NC_ERR_AUTH_AU03");
    public static final ErrorType ERROR_AU04 = new ErrorType("CAS_NC_ERR_AUTH_AU04");
    public static final ErrorType ERROR_AU05 = new ErrorType("CAS_NC_ERR_AUTH_AU05");
    public static final ErrorType ERROR_AU06 = new ErrorType("CAS_NC_ERR_AUTH_AU06");
    public static final ErrorType ERROR_AU07 = new ErrorType("CAS_NC_ERR_AUTH_AU07");
    public static final ErrorType ERROR_AU08 = new ErrorType("CAS_NC_ERR_AUTH_AU08");
    public static final ErrorType ERROR_AU09 = new ErrorType("CAS_NC_ERR_AUTH_AU09");
    public static final ErrorType ERROR_AU13 = new ErrorType("CAS_NC_ERR_AUTH_AU13");



    public AuthException(final ServiceException.ErrorType errorType, final String logMsg) {
        super(errorType, logMsg);
    }


    /**
     * A wrapped ServiceException keeps its errorType and has its detail appended: message "login
     * failed" with detail "timeout" gives "login failed / timeout". Any other Throwable yields
     * ServiceException.unknown and the message unchanged. The cause stored is e's own cause, and e
     * must be non-null because e.getCause() is always read.
     */
    public AuthException(final Throwable e, final String message) {
        super(e != null && e instanceof ServiceException ? ((ServiceException) e).errorType : ServiceException.unknown,
                (e != null && e instanceof ServiceException ? message + " / " + ((ServiceException) e).detail : message), e.getCause());
    }


    /**
     * Checks each constant by reference; null, ServiceException.unknown and any other type fall
     * through to error_message_indisponible.
     */
    public static String localizedMessageFor(final Context context, final ErrorType errorType){
        String message;
        if(errorType == ERROR_AU13){
            message = context.getResources().getString(R.string.NC_ERR_AUTH_AU13);
        } else if (errorType == ERROR_AU01) {
            message = context.getResources().getString(R.string.NC_ERR_AUTH_AU01);
        } else if (errorType == ERROR_AU02) {
            message = context.getResources().getString(R.string.NC_ERR_AUTH_AU02);
        } else if (errorType == ERROR_AU03) {
            message = context.getResources().getString(R.string.NC_ERR_AUTH_AU03);
        } else if (errorType == ERROR_AU04) {
            message = context.getResources().getString(R.string.NC_ERR_AUTH_AU04);
        } else if (errorType == ERROR_AU05) {
            message = context.getResources().getString(R.string.NC_ERR_AUTH_AU05);
        } else if (errorType == ERROR_AU06) {
            message = context.getResources().getString(R.string.NC_ERR_AUTH_AU06);
        } else if (errorType == ERROR_AU07) {
            message = context.getResources().getString(R.string.NC_ERR_AUTH_AU07);
        } else if (errorType == ERROR_AU08) {
            message = context.getResources().getString(R.string.NC_ERR_AUTH_AU08);
        } else if (errorType == ERROR_AU09) {
            message = context.getResources().getString(R.string.NC_ERR_AUTH_AU09);
        } else{
            message = context.getResources().getString(R.string.error_message_indisponible);
        }
        return  message;
    }


    /**
     * Statuses 1, 2 and 57 share AU08, 49 maps to AU13, 50 to 56 map in order to AU01 to AU07, and
     * 58 to AU09; anything else, such as 0 or 59, returns ServiceException.unknown, which
     * localizedMessageFor renders as the generic message.
     */
    public static ServiceException.ErrorType fromStatusCode(final int statusCode){
        switch (statusCode) {
            case 1 :
            case 2 :
            case 57 :
                return ERROR_AU08;
            case 49 :
                return ERROR_AU13;
            case 50 :
                return ERROR_AU01;
            case 51 :
                return ERROR_AU02;
            case 52 :
                return ERROR_AU03;
            case 53 :
                return ERROR_AU04;
            case 54 :
                return ERROR_AU05;
            case 55 :
                return ERROR_AU06;
            case 56 :
                return ERROR_AU07;
            case 58 :
                return ERROR_AU09;
            default :
                return ServiceException.unknown;
        }
    }


}
