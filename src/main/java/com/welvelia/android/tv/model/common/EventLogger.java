/*
 * Offers one static report method whose body ignores both the logger and the message.
 */
package com.welvelia.android.tv.model.common;

import org.slf4j.Logger;

public class EventLogger {

    public static void report(Logger log, String message) {
        // Intentionally does nothing.
    }
}
