/*
 * Static entry points for the PVR calls of the set-top box. Each method builds its request string
 * with UrlBuilder from a shared prefix and the caller's postfix, then runs it through an
 * XmlRequest or StringArrayRequest with a SAX handler. Parsed data reaches the caller either
 * through a callback during the parse or as a return value. Every call reports one event to the
 * registry: SUCCESS once the request returns, or FAILURE just before a PvrEvoException is
 * rethrown. Millisecond times are sent as seconds, and the handlers scale the dates they read back
 * to milliseconds.
 */
package com.welvelia.android.tv.pvr.impl.evo.urls;

import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.model.pvr.StreamSession;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.pvr.impl.evo.EvoStringResolver;
import com.welvelia.android.tv.pvr.impl.evo.PvrEvoException;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;

public class EvoPvrService {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(EvoPvrService.class);

    /**
     * Both are null and are passed as the url and namespace of every XmlRequest built here, so
     * each request relies on the string produced by UrlBuilder.
     */
    public static final String serviceUrl = null;
    public static final String serviceNamespace = null;


    /**
     * Resolved once at class load and shared by every UrlBuilder call below.
     */
    private static final String operationPrefix = EvoStringResolver.resolve("PRU");

    /**
     * Fetches five named values in one request and hands them to the callback in the order of
     * usedValues. hdd, powerState and availableDiskSpace fall back to -1 when absent or not
     * numeric, so "abc" gives -1 and "3" gives 3. hw and offre pass through as strings and may be
     * null. Unlike the other calls, the failure event here carries no error description.
     */
    public static final void getStbList(final AppContext appContext, final AppEventListenerRegistry reg, final String operationPostfix, final StbStatusCallback callback) throws PvrEvoException {
        StringArrayRequest helper = new StringArrayRequest("UTF-8");
        // Order matters: the index of each name is the index of its value in the array that
        // fetchValues returns.
        String[] usedValues = new String[] { "hdd", "powerState", "availableDiskSpace", "hw", "offre" };
        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_PVR_EVO_GET_STB_LIST);
        try {
            final String[] result = helper.fetchValues(appContext, UrlBuilder.getStbListUrl(operationPrefix, operationPostfix, appContext.getApplication()), usedValues);
            // Success is tracked before the callback runs, so a runtime exception from the
            // callback escapes after success has already been reported.
            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
            if (result != null) {
                if (result.length == usedValues.length) {
                    callback.onStbStatus(parseIntOrDefault(result[0], -1), parseIntOrDefault(result[1], -1), parseLongOrDefault(result[2], -1l), result[3], result[4]);
                }
            }
        } catch (PvrEvoException pe) {
            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).build());
            // Rethrown after tracking so that callers still see the original exception.
            throw pe;
        }
                

    }

    /**
     * Streams each scheduled record to the callback as the handler closes a scheduledRecords
     * element. Nothing is returned, and records delivered before a failure stay delivered.
     */
    public static final void getScheduledRecords(final AppContext appContext, final AppEventListenerRegistry reg, final String operationPostfix,  final ScheduleCallback callback) throws PvrEvoException {
        final ScheduledRecordsHandler handler = new ScheduledRecordsHandler(callback);

        // Cache mode is 2 here and for the other list and value reads, and 1 for the schedule and
        // delete calls; XmlRequest passes it through unchanged to HttpRequestHelper.openReader.
        XmlRequest helper = new XmlRequest(serviceUrl, serviceNamespace, handler, 2, "UTF-8");
        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_PVR_EVO_GET_SCHEDULED_RECORDS);
        try {
            helper.execute(appContext, UrlBuilder.getScheduledRecordsUrl(operationPrefix, operationPostfix, appContext.getApplication()), null);

            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
                    
        } catch (final PvrEvoException se) {
            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(se)).build());
            throw se;
        }
                

    }

    /**
     * Asks the box to record serviceId between begin and end, both given in milliseconds. Returns
     * the scheduled records listed in the response; the callback also sees each one as it is
     * parsed.
     */
    public static final List<SFRRecord> scheduleRecord(final AppContext appContext, final AppEventListenerRegistry reg, final String operationPostfix, final String serviceId, final String recordDescription, final long begin,
            final long end, final Integer premiereDiffusion, final Integer nForce, final ScheduleCallback callback) throws PvrEvoException {
        // A fresh handler is needed per call because it keeps its own record list, which becomes
        // the return value.
        final ScheduledRecordsHandler handler = new ScheduledRecordsHandler(callback);

        XmlRequest helper = new XmlRequest(serviceUrl, serviceNamespace, handler, 1, "UTF-8");
        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_PVR_EVO_SCHEDULE_RECORD);
        try {
            // begin and end are sent in whole seconds: 90500 ms becomes 90.
            helper.execute(appContext, UrlBuilder.scheduleRecordUrl(operationPrefix, operationPostfix, serviceId, recordDescription, begin / 1000l, end / 1000l, premiereDiffusion, nForce, appContext.getApplication()), null);
            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
                    
        } catch (final PvrEvoException se) {

            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(se)).build());
            // Only a handler name of "4008" can be recovered from. The listed records are scanned
            // for one whose start and end equal the request to the second and whose channelId
            // equals serviceId; for example, a requested begin of 90500 matches a listed start of
            // 90000, since both divide to 90. Any other name, or no match, rethrows.
            if (handler.getName().equals("4008")) {
                // Return the records if an equivalent one is listed
                for (SFRRecord item : handler.getRecords()) {
                    if (item != null) {
                        if (item.startTime / 1000l == begin / 1000l
                                && item.endTime / 1000l == end / 1000l
                                && item.channelId.equals(serviceId)) {
                            // The whole list is returned, not only the matching record.
                            return handler.getRecords();
                        }
                    }
                }
            } 
            // For any other reason throw the exception
            throw se;
        }
        // The handler's own list, filled during the parse.
        return handler.getRecords();
    }

    /**
     * Deletes one scheduled record by id. The ValueCollector has no requested names, so only the
     * error fields of the response are read.
     */
    public static final void deleteScheduledRecord(final AppContext appContext, final AppEventListenerRegistry reg, final String operationPostfix, final String scheduledRecordId) throws PvrEvoException {
        ValueCollector helper = new ValueCollector();

        XmlRequest xh = new XmlRequest(serviceUrl, serviceNamespace, helper, 1, "UTF-8");
        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_PVR_EVO_DELETE_SCHEDULED_RECORD);
        try {
            // The id travels only inside the UrlBuilder string.
            xh.execute(appContext, UrlBuilder.deleteScheduledRecordUrl(operationPrefix, operationPostfix, scheduledRecordId, appContext.getApplication()), null);
            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
                    
        } catch (final PvrEvoException se) {
            // The failure event carries describeError's text so that the cause appears in the
            // report.
            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(se)).build());
            throw se;
        }
                

    }

    /**
     * Streams each finished record to the callback as the handler closes a records element. There
     * is no return value, and callbacks already made are not undone on failure.
     */
    public static final void getRecords(final AppContext appContext, final AppEventListenerRegistry reg, final String operationPostfix, final RecordCallback callback) throws PvrEvoException {

        final RecordListHandler handler = new RecordListHandler(callback);

        XmlRequest helper = new XmlRequest(serviceUrl, serviceNamespace, handler, 2, "UTF-8");

        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_PVR_EVO_GET_RECORDS);
        try {
            helper.execute(appContext, UrlBuilder.getRecordsUrl(operationPrefix, operationPostfix, appContext.getApplication()), null);

            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
                    
        } catch (final PvrEvoException se) {
            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(se)).build());
            throw se;
        }
    
    }

    /**
     * Same flow as deleteScheduledRecord, but for a finished record id and with its own event
     * type.
     */
    public static final void deleteRecords(final AppContext appContext, final AppEventListenerRegistry reg, final String operationPostfix, final String recordId) throws PvrEvoException {
        ValueCollector helper = new ValueCollector();

        XmlRequest xh = new XmlRequest(serviceUrl, serviceNamespace, helper, 1, "UTF-8");
        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_PVR_EVO_DELETE_RECORDS);
        try {
            xh.execute(appContext, UrlBuilder.deleteRecordUrl(operationPrefix, operationPostfix, recordId, appContext.getApplication()), null);
            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
                    
        } catch (final PvrEvoException se) {
            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(se)).build());
            throw se;
        }
    

    }

    /**
     * Opens a playback session for a record and returns a StreamSession holding recordId plus the
     * sessionId and url read from the response; either value is null if its tag is missing. null
     * is returned only when the value array is absent or of another length.
     */
    public static final StreamSession openSession(final AppContext appContext, final AppEventListenerRegistry reg, final String operationPostfix, final String recordId, final boolean shared) throws PvrEvoException {
        StringArrayRequest helper = new StringArrayRequest("UTF-8") {
        };
        // Index 0 becomes the session id and index 1 the stream url of the StreamSession.
        String[] usedValues = new String[] { "sessionId", "url" };
        ReportEvent.Builder eventBuilder = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_PVR_EVO_OPEN_SESSION);
        try {
            final String[] result = helper.fetchValues(appContext, UrlBuilder.openSessionUrl(operationPrefix, operationPostfix, recordId, shared, appContext.getApplication()), usedValues);
            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.SUCCESS).build());
            if (result != null) {
                if (result.length == usedValues.length) {
                    return new StreamSession(recordId, result[0], result[1]);
                }
            }
        } catch (PvrEvoException pe) {

            reg.trackEvent(eventBuilder.setKey(ReportEvent.Outcome.FAILURE).setValue(describeError(pe)).build());
            throw pe;
        }
        return null;
    }

    /**
     * Returns def for any parse failure, including null and out-of-range input: "2147483648" gives
     * def.
     */
    private final static int parseIntOrDefault(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Same as parseIntOrDefault, but for long values.
     */
    private final static long parseLongOrDefault(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return def;
        }
    }


    /**
     * Builds the value attached to failure events. For a PvrEvoException it is the error code, a
     * space and the detail, so code E1 with detail x gives "E1 x". Any other ServiceException
     * gives the code alone.
     */
    public static String describeError(ServiceException se) {

        final String desc;
        if (se instanceof PvrEvoException) {
            final PvrEvoException see = (PvrEvoException) se;
            desc = see != null ? see.getErrorType().getCode() + " " + see.getDetail() : null;
        } else {
            desc = se.getErrorType().getCode();

        }
        return desc;

    }

}
