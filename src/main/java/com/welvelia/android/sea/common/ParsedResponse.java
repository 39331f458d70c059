/*
 * Plain result holder that ResponseHandler fills from a response element and its error child.
 * ErrorInfo is created up front, so the handler can set its fields without a null check.
 */
package com.welvelia.android.sea.common;

public class ParsedResponse {
    
    public static final String EMPTY = null;

    public long timestamp = 0;
    public long receivedAt = 0;

    public String status = EMPTY;
    public String msisdn = null;
    public ErrorInfo error = new ErrorInfo();

    public class ErrorInfo {
        public String code = null;
        public String message = null;
        
        @Override
        public String toString() {
            return "";
        }
    }

    @Override
    public String toString() {
        return "";
    }
}
