/*
 * An immutable report event built through its nested self-typed builder. Each builder setter
 * stores into one of four fields and returns the concrete builder type, so subclass builders can
 * chain their own setters. Several setter names alias the same field: action and setCode set the
 * code; category, setStatus and setResult set the type; label sets the details. build copies the
 * current values, so one builder can produce several results.
 */
package com.welvelia.android.sea.report.error;

import com.welvelia.android.sea.report.error2.ReportResult;

/**
 * A report event: the code is the event action, the type its category or status ("ok",
 * "error"), the details its label; the description carries the error trace.
 */
public class ErrorResult extends ReportResult {

    /** Joins the entries of details and description. */
    public static final String SEPARATOR = "|";

    private final String code;
    private final String type;
    private final String details;
    private final String description;

    public ErrorResult(String code, String type, String details, String description) {
        this.code = code;
        this.type = type;
        this.details = details;
        this.description = description;
    }

    public String getCategory() {
        return type;
    }

    public String getAction() {
        return code;
    }

    public String getLabel() {
        return details;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The recursive bound lets a subclass declared as Sub extends Builder<Sub> get Sub back from
     * every setter.
     */
    public static class Builder<T extends Builder<T>> {

        protected String code;
        protected String type;
        /**
         * Details and description start empty while code and type start null. A build without
         * setAction or setCategory therefore yields a null action or category, but the label and
         * description stay non-null unless set to null.
         */
        protected String details = "";
        protected String description = "";

        @SuppressWarnings("unchecked")
        private T self() {
            // The unchecked cast holds as long as each concrete builder passes itself as T.
            return (T) this;
        }

        public T setAction(String action) {
            code = action;
            return self();
        }

        public T action(String action) {
            return setAction(action);
        }

        public T setCode(String code) {
            return setAction(code);
        }

        public T setCategory(String category) {
            type = category;
            return self();
        }

        public T category(String category) {
            return setCategory(category);
        }

        public T setStatus(String status) {
            return setCategory(status);
        }

        public T setResult(String result) {
            return setCategory(result);
        }

        public T setDetail(String detail) {
            details = detail;
            return self();
        }

        public T label(String label) {
            return setDetail(label);
        }

        public T setMessage(String message) {
            description = message;
            return self();
        }

        /**
         * Builds from the current field values. The builder stays usable afterwards, and later
         * setter calls do not change results already built.
         */
        public ErrorResult build() {
            return new ErrorResult(code, type, details, description);
        }
    }
}
