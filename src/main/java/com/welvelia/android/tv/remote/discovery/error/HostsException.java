/*
 * Checked exception for host-list failures whose message starts with the ErrorCode in brackets,
 * e.g. "[ERROR_CODE_XML] No hosts list in response"; the exception form also keeps the cause.
 */
package com.welvelia.android.tv.remote.discovery.error;

public class HostsException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum ErrorCode {
        ERROR_CODE_SERVER,
        ERROR_CODE_XML,
        ERROR_CODE_HTTP,
        ERROR_CODE_IO;
    }

    public HostsException(ErrorCode code, Exception e) {
        super(String.format("[%s] %s", code, e.getMessage()), e);
    }

    public HostsException(ErrorCode code, String msg) {
        super(String.format("[%s] %s", code, msg));
    }

}
