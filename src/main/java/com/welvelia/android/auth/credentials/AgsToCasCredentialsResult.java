/*
 * Holds the outcome of an AGS-to-CAS exchange built from two arrays: a status of code and message,
 * and data of login, password and CAS token. Null elements become empty strings, and
 * throwIfInvalid turns an invalid result into a StreamException.
 */
package com.welvelia.android.auth.credentials;

import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.StreamService;

public class AgsToCasCredentialsResult
{
    private String errorCode = "";
    private String errorMessage = "";
    private String agsLogin = "";
    private String agsPassword = "";
    private String casToken = "";
    
    /**
     * Both arrays must be non-null, the status with at least 2 elements and the data with at least
     * 3, or this constructor throws.
     */
    public AgsToCasCredentialsResult(String[] remoteData, String[] remoteResponseStatus)
    {
        this.errorCode = (remoteResponseStatus[0] == null ? "" : remoteResponseStatus[0]);
        this.errorMessage = (remoteResponseStatus[1] == null ? "" : remoteResponseStatus[1]);
        this.agsLogin = (remoteData[0] == null ? "" : remoteData[0]);
        this.agsPassword = (remoteData[1] == null ? "" : remoteData[1]);
        this.casToken = (remoteData[2] == null ? "" : remoteData[2]);
    }
    
    public String getAgsLogin()
    {
        return agsLogin;
    }
    
    public String getAgsPassword()
    {
        return agsPassword;
    }
    
    public String getCasToken()
    {
        return casToken;
    }
    
    public boolean isInvalid()
    {
        // Invalid when the error code is neither empty nor "0", or when login, password or CAS
        // token is empty. For example, code "0" with all three data fields present is valid.
        return (!this.errorCode.equals("") && !this.errorCode.equals("0")) || agsLogin
            .equals("") || agsPassword.equals("") | casToken.equals("");
    }
    
    public void throwIfInvalid()
        throws StreamService.StreamException
    {
        if (isInvalid()) {
            try {
                // Codes 101, 105 and 106 map to bad credentials and other numbers to the default
                // error. A non-numeric code, including "" when only a data field is empty, lands
                // in the catch and also gets the default error.
                switch (Integer.parseInt(this.errorCode))
                {
                    case 101:
                    case 105:
                    case 106:
                        throw new StreamService.StreamException(ServiceException.agsToCasBadCredentialsError, this.errorCode, this.errorMessage);
                    default: 
                        throw new StreamService.StreamException(ServiceException.agsToCasDefault, this.errorCode, this.errorMessage);
                }
            }
            catch (NumberFormatException localNumberFormatException)
            {
                throw new StreamService.StreamException(ServiceException.agsToCasDefault, this.errorCode, this.errorMessage);
            }
        }
    }
    
    @Override
    public String toString()
    {
        return "AGStoCASCredentialsResult{errorCode='" + this.errorCode + '\'' + ", errorMessage='" + this.errorMessage + '\'' + ", agsLogin='" + this.agsLogin + '\'' +", agsPassword='" + this.agsPassword + '\'' + ", casToken='" + this.casToken + '\'' + '}';
    }
}
