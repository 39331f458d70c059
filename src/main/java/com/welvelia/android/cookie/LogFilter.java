/*
 * Gates the guarded log calls in CookieManager; both checks return false for any tag, so those
 * messages are never built or written.
 */
package com.welvelia.android.cookie;

import java.util.Arrays;
import java.util.HashSet;

public final class LogFilter {
    private static final HashSet<String> exemptTags;

    static {
        exemptTags = new HashSet<>(Arrays.asList(new String[]{"DefaultHttpDataSource"}));
    }

    public static boolean isLoggable(String tag) {
        return false;
    }

    public static boolean isVerbose() {
        return false;
    }
}
