package com.welvelia.android.sea.report;

import com.welvelia.android.connection.HttpException;
import com.welvelia.android.sea.report.error2.ReportResult;

/**
 * Error formatter utilities
 */
public class ErrorFormatter {

    /**
     * Abbreviate given input, returns it unchanged if abbreviating fails
     * @param input an input to be abbreviated
     * @return the abbreviated input
     */
    public static String abbreviate(String input) {
        // Any failure returns the input unchanged; a null input comes back as null.
        try {
            input = shortenClassNames(input);
        } catch (Exception e) {
        }
        return input;
    }

    /**
     * Stringify the given Throwable
     * @param throwable the throwable to get the trace for
     * @return the trace string for given exception
     */
    public static String toTraceString(Throwable throwable) {
        // The trace stops once it reaches ReportResult.MAX_LENGTH, but the line that crosses the
        // limit is kept, so the result can exceed it by one line.
        StringBuilder sb = new StringBuilder(300);
        sb.append(throwable.toString()).append("\n");
        StackTraceElement[] traces = throwable.getStackTrace();
        for (StackTraceElement trace : traces) {
            sb.append(trace.toString()).append("\n");
            if (sb.length() >= ReportResult.MAX_LENGTH) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * The status code of the given HTTP failure, then its trace
     * @param exception the HTTP failure
     * @return the code and trace string
     */
    public static String toHttpTraceString(HttpException exception) {
        return exception.getStatusCode() + " " + toTraceString(exception);
    }

    /**
     * Replace known classes with their equivalent and cut to 100 characters
     * @param in an input to be converted
     * @return the converted
     */
    private static String shortenClassNames(String in) {
        // Short names are applied before the cut so more of the message fits in 100 characters.
        String out = in
                .replaceAll("java.lang.NullPointerException", "NPE")
                .replaceAll("java.lang.IndexOutOfBoundsException", "IOOBE")
                .replaceAll("java.lang.OutOfMemoryError", "OOME");
        // Example: a 130-character result keeps its first 100 characters.
        if (out.length() > 100) {
            out = out.substring(0, 100);
        }
        return out;
    }
}
