/*
 * Abstract builder that adds a Throwable to the ErrorResult text fields. build first folds the
 * error's simple class name and message into details, then adds ErrorFormatter's trace to the
 * description. Subclasses fix the builder type and can override either step.
 */
package com.welvelia.android.sea.error2;

import android.text.TextUtils;

import com.welvelia.android.sea.report.ErrorFormatter;
import com.welvelia.android.sea.report.error.ErrorResult;

public abstract class ErrorResultBuilder extends ErrorResult.Builder<ErrorResultBuilder> {

    protected Throwable error;

    public ErrorResult.Builder<ErrorResultBuilder> setError(Throwable throwable) {
        this.error = throwable;
        return this;
    }

    @Override
    public ErrorResult build() {
        // buildDetails rewrites the details field itself, so calling build twice on one builder
        // appends the error text twice.
        final String detailsFinal = buildDetails();
        final String descriptionFinal = buildDescription();
        return new ErrorResult(code, type, detailsFinal, descriptionFinal);
    }

    protected String buildDetails() {
        if (error != null) {
            String errorDescription = error.getClass().getSimpleName();
            String errorMessage = error.getMessage();
            // For example, an IOException with message "reset" becomes "IOException", then
            // SEPARATOR, then "reset".
            String detailsError =
                    TextUtils.join(ErrorResult.SEPARATOR, new String[] {errorDescription, errorMessage});
            // the error is appended to the builder's own details
            details = details.isEmpty() ? detailsError
                    : details + ErrorResult.SEPARATOR + detailsError;
        }
        // Abbreviation applies whether or not an error was set.
        return ErrorFormatter.abbreviate(details);
    }

    protected String buildDescription() {
        String descriptionFinal = null;
        if (error == null) {
            descriptionFinal = description;
        } else {
            String traceError = ErrorFormatter.toTraceString(error);
            // With an error set, description must be non-null because isEmpty is called on it; the
            // same holds for details in buildDetails.
            descriptionFinal =
                    description.isEmpty() ? traceError
                            : description + ErrorResult.SEPARATOR + traceError;
        }
        return descriptionFinal;
    }
}
