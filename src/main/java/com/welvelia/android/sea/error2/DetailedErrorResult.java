/*
 * ErrorResult subclass that adds only a public static separator, ":" by default.
 * NetworkErrorResultBuilder uses it to join the parts of its texts, and reassigning it affects
 * every later build.
 */
package com.welvelia.android.sea.error2;

import com.welvelia.android.sea.report.error.ErrorResult;

public class DetailedErrorResult extends ErrorResult {

    public static String separator = ":";

    protected DetailedErrorResult(String code, String type, String details, String description) {
        super(code, type, details, description);
    }
}
