/*
 * Checked exception that carries an integer error code and always has a cause: either the one
 * passed in or a generated Exception whose message holds the code. Its message text is chosen from
 * the code rather than stored.
 */
package com.welvelia.android.connection;

public class HttpException extends Exception {

    /**
     * Wraps a new Exception naming the code, so getCause is not null on this path either.
     */
    public HttpException(int error) {
        this(error, new Exception("HTTPException code : " + String.valueOf(error)));
    }

    public HttpException(int error, Exception e) {
        super.initCause(e);
        errorCode = error;
    }

    @Override
    public String getMessage() {
        // Codes 1 to 10 map to fixed texts; any other code, including 0 or a negative one, falls
        // through the switch and yields an empty string.
        String result = "";
        switch (errorCode) {
            case 1:
                result = "General exception";
                break;
            case 2:
                result = "Network preferences could not be set";
                break;
            case 3:
                result = "Maximum number of retries reached. Connection aborted.";
                break;
            case 4:
                result = "Invalid request";
                break;
            case 5:
                result = "Invalid response received";
                break;
            case 6:
                result = "Too many redirects detected. Request aborted";
                break;
            case 7:
                result = "Connection failed";
                break;
            case 8:
                result = "No credentials available for this hotspot";
                break;
            case 9:
                result = "Hotspot authentication failed.";
                break;
            case 10:
                result = "Connection interrupted.";
                break;
        }
        return result;
    }

    public int getStatusCode() {
        return errorCode;
    }

    private final int errorCode;
}
