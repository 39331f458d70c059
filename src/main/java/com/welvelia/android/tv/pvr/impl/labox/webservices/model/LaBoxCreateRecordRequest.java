/*
 * Builds the create-record request sent to the box. The constructor passes the action and
 * credentials to the base class. It then fills a PvrParameters JSON object with the channel
 * number, name, start and end times, protection flag, EPG id, type and frequency, and nests it
 * under the PVR parameters key. JSON errors are swallowed at both levels, so the request is still
 * built when some keys are missing.
 */
package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LaBoxCreateRecordRequest extends LaBoxRequest {

    private static final Logger LOG_TAG = LoggerFactory.getLogger(LaBoxCreateRecordRequest.class);

    public final static String ACTION = "CreateRecord";

    private PvrParameters parameters;

    public LaBoxCreateRecordRequest(String url, String login, String stbId, String stbToken, Integer lcn, String recordName, Long startTime, Long endTime, Boolean isProtected, String epgId, Type type, Periodicity frequency) {
        super(url, LaBoxCreateRecordRequest.ACTION, login, stbId, stbToken);
        try {

            // PvrParameters catches its own errors, so in practice this line does not throw, and
            // parameters is set before it is attached.
            parameters = new PvrParameters(lcn, recordName, startTime, endTime, isProtected, epgId, type, frequency);
            super.request.put(LaBoxRequest.Key.PVR_PARAMETERS.toString(), parameters);

        } catch (Exception e) {
            // Nothing
        }
    }

    public PvrParameters getParameters() {
        return parameters;
    }

    public static class PvrParameters extends JSONObject {

        public static final String KEY_CREATE_RECORD_LCN = "LCN";
        public static final String KEY_CREATE_RECORD_NAME = "RecordName";
        public static final String KEY_CREATE_RECORD_START_TIME = "StartTime";
        public static final String KEY_CREATE_RECORD_END_TIME = "EndTime";
        public static final String KEY_CREATE_RECORD_IS_PROTECTED = "IsProtected";
        public static final String KEY_CREATE_RECORD_EPG_ID = "EPGId";
        public static final String KEY_CREATE_RECORD_TYPE = "Type";
        public static final String KEY_CREATE_RECORD_FREQUENCY = "Frequency";

        private Integer lcn;
        private String recordName;
        private Long startTime;
        private Long endTime;
        private Boolean isProtected;
        private String epgId;
        private Type type;
        private Periodicity periodicity;

        // Constructor
        public PvrParameters(Integer lcn, String recordName, Long startTime, Long endTime, Boolean isProtected, String epgId, Type type, Periodicity frequency) throws JSONException {

            this.lcn = lcn;
            this.recordName = recordName;
            this.startTime = startTime;
            this.endTime = endTime;
            this.isProtected = isProtected;
            this.epgId = epgId;
            this.type = type;
            this.periodicity = frequency;

            // The keys are written in order, and the first failure ends the block. A null type
            // makes toString throw, so both Type and Frequency are left out. A null frequency
            // drops only Frequency.
            try {
                // A null value in a boxed field is not an error here, because org.json's put
                // leaves that key absent.
                put(KEY_CREATE_RECORD_LCN, lcn);
                put(KEY_CREATE_RECORD_NAME, recordName);
                put(KEY_CREATE_RECORD_START_TIME, startTime);
                put(KEY_CREATE_RECORD_END_TIME, endTime);
                put(KEY_CREATE_RECORD_IS_PROTECTED, isProtected);
                put(KEY_CREATE_RECORD_EPG_ID, epgId);
                put(KEY_CREATE_RECORD_TYPE, type.toString());
                put(KEY_CREATE_RECORD_FREQUENCY, frequency.getValue());
            } catch (Exception e) {
                // Nothing
            }
        }
    }
}
