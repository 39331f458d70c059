package com.welvelia.android.tv.model.common.util;

import org.slf4j.Logger;

/**
 * Calls are dropped, so messages passed here never reach the logger.
 */
public class LogUtils {

    /**
     * Does nothing: this logging entry point is disabled.
     */
    public static void log(Logger logger, String msg) {
    }
}
