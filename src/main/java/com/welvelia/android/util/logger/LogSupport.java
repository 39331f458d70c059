/*
 * Answers whether logs may be sent for a context and URI; as written it ignores both arguments and
 * always returns false.
 */
package com.welvelia.android.util.logger;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>LogSupport</h1>
 *
 * Support of the log activation / deactivation message
 */
public class LogSupport {

    private static final Logger LOG = LoggerFactory.getLogger(LogSupport.class);
    private static final String TAG = null;

    public static boolean canSendLogs(Context aContext, String aUri) {
        return false;
    }
}
