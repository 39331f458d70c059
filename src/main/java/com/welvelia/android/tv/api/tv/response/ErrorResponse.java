package com.welvelia.android.tv.api.tv.response;

import com.google.gson.annotations.SerializedName;

/**
 * Possible error reported by the API.
 *
 */
public class ErrorResponse {

    /**
     * Gson fills this from the "errorCode" key. It stays null when that key is absent.
     */
    @SerializedName("errorCode")
    private String errorCode;


    /**
     * Get the returned error code.
     *
     * @return Error code if set, null otherwise.
     */
    public String getErrorCode() {
        return errorCode;
    }


    @Override
    public String toString() {
        return "";
    }
}
