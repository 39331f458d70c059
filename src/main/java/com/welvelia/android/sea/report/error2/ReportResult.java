package com.welvelia.android.sea.report.error2;

/**
 * A result handed to a ReportCallback; texts of a result are cut at MAX_LENGTH characters.
 */
public abstract class ReportResult {

    public static final int MAX_LENGTH = 1000;
}
