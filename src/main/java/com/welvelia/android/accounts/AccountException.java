/*
 * Exception that carries an int error code and sub-code beside its message; constructors given no
 * code fall back to DEFAULT_ERROR_CODE, and one constructor builds the exception from an
 * AuthException.
 */
package com.welvelia.android.accounts;

import com.welvelia.android.accounts.auth3.AuthException;

public class AccountException extends Exception{

    public static final int DEFAULT_ERROR_CODE = AccountIds.ResourceIds.exception_service_unavailable;

    private final int errorCode;
    private int subCode;

    public AccountException(){
        // Each shorthand constructor passes sub-code -23, and an empty message when none is given.
        this(DEFAULT_ERROR_CODE, -23, "");
    }

    public AccountException(String message){
        this(DEFAULT_ERROR_CODE, -23, message);
    }

    public AccountException(int errorCode) {
        this(errorCode, -23, "");
    }

    /**
     * The fields are crossed over here: the AuthException's error code becomes subCode, and its
     * message resource becomes errorCode.
     */
    public AccountException(final AuthException authException) {
        super(authException.getMessage());
        subCode = authException.getErrorCode();
        errorCode = authException.getMessageResource();
    }

    public AccountException(int errorCode, int subCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.subCode = subCode;
    }

    public int getErrorCode(){
        return errorCode;
    }

    public int getSubCode(){
        return subCode;
    }

}
