package com.welvelia.android.sea.report;

import com.welvelia.android.sea.report.error.ErrorResult;

/**
 * A callback to know the result of the report sending
 */
public interface ReportCallback {

    /**
     * Called with the result of the report
     * @param result the report result
     */
    public void onResult(ErrorResult result);

}
