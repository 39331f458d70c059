/*
 * Turns tracking events into analytics hits sent through the static trackEvent inherited from
 * AppDispatcher, each with a category, an action and a label. A ReportEvent becomes a timing
 * success or failure, and the describe helpers build its label from a duration bucket, a network
 * label, a value and a trimmed stack trace. A Report becomes a plain event whose category and
 * action are resource labels, or the report's own strings for the dynamic type and key. Any other
 * TrackingEvent, or null, is ignored.
 */
package com.welvelia.android.tv.root.startup;

import android.app.Application;

import com.welvelia.android.common.app.AppDispatcher;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRCommonType.NetworkType;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.report.TrackingEvent;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupTracker extends AppDispatcher implements AppEventListenerRegistry {

    private static final Logger log = LoggerFactory.getLogger(StartupTracker.class);

    private Application application;
    private AppContext services;

    public StartupTracker(Application app, AppContext services) {
        this.application = app;
        this.services = services;
    }

    @Override
    public void trackEvent(TrackingEvent listener) {
        if (listener != null) {

            if (listener instanceof ReportEvent) {

                ReportEvent event = (ReportEvent) listener;
                SFRCommonType.NetworkType type = event.getCommonType();
                // An event without its own network type falls back to the platform type from the
                // services.
                if (type == null) {
                    type = services.getPlatformType();
                }
                // Only the FAILURE and SUCCESS keys are sent. Exceptions while building or sending
                // the hit are caught and dropped, so reporting never interrupts the caller.
                switch (event.getKey()) {
                    case FAILURE:
                        try {
                            logTimingFailure(application, event.getType().getLabel(application), event.getStartTime(), event.getEndTime(),
                                    type, event.getValue(), event.getThrowable());
                        }
                        catch (Exception exc) {
                        }
                        break;
                    case SUCCESS:
                        try {
                            logTiming(application, event.getType().getLabel(application), event.getStartTime(), event.getEndTime(), type,
                                    event.getValue());
                        }
                        catch (Exception exc) {
                        }
                        break;
                }

            }
            else if (listener instanceof Report) {

                Report report = (Report) listener;
                // DYNAMIC_TYPE carries a free-form string instead of a resource label; the key
                // below follows the same rule with DYNAMIC_KEY.
                String type =
                        (report.getType() == Report.ReportType.DYNAMIC_TYPE) ? report.getDynamicType() : report.getType().getLabel(
                                application);
                String key =
                        (report.getKey() == Report.ReportKey.DYNAMIC_KEY) ? report.getDynamicKey() : report.getKey().getLabel(application);
                logEvent(application, type, key, report.getValue());
            }
        }
    }

    /**
     * The ranges share their end points and the first match wins, so 1000 ms gives 0_1s, 3000
     * gives 1_3s and 10000 gives 3_10s. Start 500 and end 2500 give a delta of 2000, which yields
     * 1_3s; a negative delta or one above 10000 yields 10_s.
     */
    public static String formatDuration(final long start, final long end) {
        long delta = end - start;
        StringBuffer buf = new StringBuffer();
        if ((0 <= delta) && (delta <= 1000)) {
            buf.append("0_1s");
        }
        else if ((1000 <= delta) && (delta <= 3000)) {
            buf.append("1_3s");
        }
        else if ((3000 <= delta) && (delta <= 10000)) {
            buf.append("3_10s");
        }
        else {
            buf.append("10_s");
        }
        return buf.toString();
    }

    /**
     * WIFI and MOBILE_4G get their own labels and every other constant maps to 3G; a null type
     * makes the enum switch throw NullPointerException.
     */
    public static String networkLabel(NetworkType networkType) {
        String nteL;
        switch (networkType) {
            case WIFI:
                nteL = "WIFI";
                break;
            case MOBILE_4G:
                nteL = "4G";
                break;
            default:
                nteL = "3G";
                break;
        }
        return nteL;
    }

    /**
     * The length check runs after each frame is appended, so the text can pass maxSize by one
     * frame line, and the exception's own line is always included.
     */
    public static String stackTraceText(Throwable t, int maxSize) {
        StringBuilder sb = new StringBuilder(300);

        sb.append(t.toString());
        sb.append("\n");

        for (StackTraceElement ste : t.getStackTrace()) {
            sb.append(ste.toString());
            sb.append("\n");
            if (sb.length() >= maxSize) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * For start 0, end 2500, WIFI and value 42 the label is 1_3s WIFI val=42; a null value drops
     * the val part.
     */
    public static String describeTiming(final long start, final long end, final NetworkType networkType, final String value) {
        StringBuffer buff = new StringBuffer();
        buff.append(formatDuration(start, end));
        String nteL = networkLabel(networkType);
        buff.append(" ").append(nteL);
        if (value != null) {
            buff.append(" val=").append(value);
        }
        return buff.toString();
    }

    /**
     * Only the value and the throwable reach the label, each with a leading space, and the trace
     * is capped near 1000 characters.
     */
    public static String describeFailure(final long start, final long end, final NetworkType networkType, final String value,
            final Throwable throwable) {
        StringBuffer buff = new StringBuffer();
        if (value != null) {
            buff.append(" val=").append(value);
        }
        if (throwable != null) {
            buff.append(" exc=").append(stackTraceText(throwable, 1000));
        }
        return buff.toString();
    }

    public static void logTiming(final Application ctx, final String category, final long start, final long end,
            final NetworkType networkType, final String value) {
        logSuccess(ctx, category, describeTiming(start, end, networkType, value));
    }

    public static void logSuccess(final Application ctx, final String category, final String label) {
        trackEvent(ctx, category, "success", label);
    }

    public static void logTimingFailure(final Application ctx, final String category, final long start, final long end,
            final NetworkType networkType, final String value, final Throwable throwable) {
        logFailure(ctx, category, describeFailure(start, end, networkType, value, throwable));
    }

    public static void logFailure(final Application ctx, final String category, final String label) {
        trackEvent(ctx, category, "failure", label);
    }

    /**
     * The event string is passed as the action, where logSuccess and logFailure pass success and
     * failure.
     */
    public static void logEvent(Application app, String category, String event, String label) {
        trackEvent(app, category, event, label);
    }
}
