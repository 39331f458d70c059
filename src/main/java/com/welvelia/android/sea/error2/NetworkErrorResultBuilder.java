/*
 * Builds network error results. build takes the HTTP path only when type equals "error"; otherwise
 * it wraps the fields as they are. On the HTTP path, details get a prefix chosen by the error's
 * kind: HTTP status, I/O, or class name. The description gets a trace, with cause text for
 * non-HTTP errors that have a cause. Both paths return DetailedErrorResult, joining inner parts
 * with its separator and outer parts with ErrorResult.SEPARATOR.
 */
package com.welvelia.android.sea.error2;

import android.text.TextUtils;

import com.welvelia.android.connection.HttpException;
import com.welvelia.android.sea.report.ErrorFormatter;
import com.welvelia.android.sea.report.error.ErrorResult;

import java.io.IOException;

public class NetworkErrorResultBuilder extends ErrorResultBuilder {

    @Override
    public ErrorResult build() {
        // type must be non-null, since equals is called on it. Any type other than "error" ignores
        // the stored Throwable entirely.
        return type.equals("error") ? buildHttpResult() : buildDefaultResult();
    }

    public String getDetails() {
        return details;
    }

    protected ErrorResult buildDefaultResult() {
        // Passes details and description through exactly as set, without error text or
        // abbreviation.
        String details = getDetails();
        return new DetailedErrorResult(code, type, details, description);
    }

    protected ErrorResult buildHttpResult() {
        String detailsFinal = buildErrorCode();
        String descriptionFinal = buildCauseDescription();
        return new DetailedErrorResult(code, type, detailsFinal, descriptionFinal);
    }

    protected String buildCauseDescription() {
        String descriptionFinal = null;
        if (error == null) {
            descriptionFinal = description;
        } else {
            String traceError = null;
            // HTTP errors use their own trace format, and any cause they carry is not described.
            if (error instanceof HttpException) {
                traceError = ErrorFormatter.toHttpTraceString((HttpException) error);
            } else {
                if (error.getCause() != null) {
                    // For example, an IOException wrapping a SocketException with message "x"
                    // gives "java.io.IOException caused by java.net.SocketException:x", then a
                    // space and the full trace.
                    traceError =
                            error.getClass().getName()
                                    + " caused by "
                                    + error.getCause().getClass().getName() +
                                    DetailedErrorResult.separator + error.getCause().getMessage();
                    traceError += " " + ErrorFormatter.toTraceString(error);
                } else {
                    traceError = ErrorFormatter.toTraceString(error);
                }
            }
            descriptionFinal =
                    description.isEmpty() ? traceError
                            : description + ErrorResult.SEPARATOR + traceError;
        }
        return descriptionFinal;
    }

    protected String buildErrorCode() {
        if (error != null) {
            String errorDescription = error.getClass().getSimpleName();
            String errorMessage = error.getMessage();
            // the error is prepended to the builder's own details
            if (error instanceof HttpException) {
                // For example, status 404 with message "Not Found" gives "http:404:Not Found". It
                // is placed before any existing details, whereas the base builder appends after
                // them.
                String errorCode = String.valueOf(((HttpException) error).getStatusCode());
                String errorCodeFormat =
                        TextUtils.join(DetailedErrorResult.separator, new String[] {"http", errorCode,
                            errorMessage});
                details =
                        details.isEmpty() ? errorCodeFormat
                                : errorCodeFormat + ErrorResult.SEPARATOR + details;
            } else if (error instanceof IOException) {
                String errorMessageException = ((IOException) error).getMessage();
                // Reached only for errors that are not HttpException; the class name is dropped,
                // so a message "timeout" gives "net:timeout".
                errorMessage =
                        TextUtils.join(DetailedErrorResult.separator, new String[] {"net",
                            errorMessageException});
                details =
                        details.isEmpty() ? errorMessage
                                : errorMessage + ErrorResult.SEPARATOR + details;
            } else {
                // Any other error uses its simple class name and message, e.g.
                // "IllegalStateException:bad".
                String detailsError =
                        TextUtils.join(DetailedErrorResult.separator, new String[] {errorDescription,
                            errorMessage});
                details = details.isEmpty() ? detailsError
                        : detailsError + ErrorResult.SEPARATOR + details;
            }
        }
        // Abbreviated on every path, including when no error is set.
        return ErrorFormatter.abbreviate(details);
    }

}
