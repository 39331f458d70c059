/*
 * Carries a numeric error code and an error name from account calls, and maps the name to a string
 * resource for display.
 */
package com.welvelia.android.accounts.auth3;

import com.welvelia.android.accounts.AccountIds;

public class AuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public final int errorCode;

    /**
     * Read only by getMessageResource; the two-argument and exception-taking constructors set it
     * equal to the message.
     */
    private String errorName; 
    /**
     * 
     * @param code
     *            the numeric error code
     * @param name
     *            an enum like string identifying the error
     * @param message
     *            the exception message
     */
    public AuthException(int code, String name, String message) {
        super(message);
        errorCode = code;
        errorName = name;
    }

    public AuthException(int code, String message) {
        this(code, message, message);
    }

    /**
     * The cause is set here, so callers must not call initCause again, which would throw
     * IllegalStateException.
     */
    public AuthException(int code, Exception e) {
        this(code, e.getMessage(), e.getMessage());
        initCause(e);
    }

    /**
     * Compares the name by exact text, so new AuthException(-23, "LockedUserException") yields
     * exception_login_account_locked; AlreadyUsedPasswordException shares the old-password
     * resource, and any unmatched or null name falls through to exception_service_unavailable.
     */
    public int getMessageResource() {

        if (("UserNotFoundException".equals(errorName)) || ("DisabledUserException".equals(errorName))) {
            return AccountIds.ResourceIds.exception_forgot_password_badlogin;
        } else if ("LockedUserException".equals(errorName)) {
            return AccountIds.ResourceIds.exception_login_account_locked;
        }

        else if ("InvalidNewPasswordException".equals(errorName)) {
            return AccountIds.ResourceIds.exception_new_password_invalid;
        }

        else if ("InvalidOldPasswordException".equals(errorName)) {
            return AccountIds.ResourceIds.exception_old_password_invalid;
        }
        else if ("AlreadyUsedPasswordException".equals(errorName)) {
            return AccountIds.ResourceIds.exception_old_password_invalid;
        } else if ("InvalidFeatureUserException".equals(errorName)){        	
        	return AccountIds.ResourceIds.exception_invalid_feature;
        }
        else {            
            return AccountIds.ResourceIds.exception_service_unavailable;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }
}
