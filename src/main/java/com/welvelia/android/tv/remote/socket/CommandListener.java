/*
 * Receives NUL-delimited reply lines and failures from the socket readers and writer; ErrorCode
 * tells which loop and step failed.
 */
package com.welvelia.android.tv.remote.socket;

public interface CommandListener {

	public void onError(int timeout, ErrorCode code, String message);

	public void onLine(String line, int timeout);

	public static enum ErrorCode {

		ECHO_TIMEOUT_ERROR, COMMAND_READ_IO_ERROR, COMMAND_WRITE_NEW_COMMAND_INTERRUPTED, COMMAND_WRITE_ECHO_LOCK_INTERRUPTED, COMMAND_WRITE_IO_ERROR, INFO_READ_ERROR, COMMAND_READ_ERROR_MINUS_1
	}

}
