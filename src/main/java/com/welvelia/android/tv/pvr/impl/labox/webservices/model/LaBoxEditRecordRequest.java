/*
 * Builds the modify-record request for an existing recording. The base class takes the action and
 * credentials. The constructor then builds a PvrParameters JSON object from the channel number,
 * name, start and end times, type, protection flag and periodicity, and nests it under the PVR
 * parameters key. The parameter object also keeps each value in a plain field, so callers can read
 * back what was passed in.
 */
package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

public class LaBoxEditRecordRequest extends LaBoxRequest {

    private static final Logger LOG_TAG = LoggerFactory.getLogger(LaBoxEditRecordRequest.class);

    public final static String ACTION = "ModifyRecord";

    private PvrParameters parameters;

    public LaBoxEditRecordRequest(final String url, final String login, final String stbId, final String stbToken, final Integer lcn,
                                  final String recordName, final Long startTime, final Long endTime, final Type type,
                                  final Boolean isProtected, final Periodicity peridocity) {

        super(url, LaBoxEditRecordRequest.ACTION, login, stbId, stbToken);

        // Unlike the create request, this one has no EPG id, and type comes before the protection
        // flag. The argument order therefore differs between the two constructors.
        parameters = new PvrParameters(lcn, recordName, startTime, endTime, type, isProtected, peridocity);

        try {
            super.request.put(LaBoxRequest.Key.PVR_PARAMETERS.toString(), parameters);
        } catch (Exception e) {
            // Nothing
        }

    }

    public PvrParameters getParameters() {
        return parameters;
    }

    public static class PvrParameters extends JSONObject {

        public final String KEY_LCN = "LCN";
        public final String KEY_RECORD_NAME = "RecordName";
        public final String KEY_START_TIME = "StartTime";
        public final String KEY_END_TIME = "EndTime";
        public final String KEY_TYPE = "Type";
        public final String KEY_IS_PROTECTED = "IsProtected";
        public final String KEY_FREQUENCY = "Frequency";

        private Integer lcn;
        private String recordName;
        private Long startTime;
        private Long endTime;
        private Type type;
        private Boolean isProtected;
        private Periodicity peridocity;

        // Constructor
        public PvrParameters(final Integer lcn, final String recordName, final Long startTime, final Long endTime,
                             final Type type, final Boolean isProtected, final Periodicity peridocity) {

            this.lcn = lcn;
            this.recordName = recordName;
            this.startTime = startTime;
            this.endTime = endTime;
            this.type = type;
            this.isProtected = isProtected;
            this.peridocity = peridocity;

            // Field initializers run before this body, so the instance key constants are set by
            // now. Any null value leaves its key out, because org.json's put removes null entries.
            try {
                put(KEY_LCN, lcn);
                put(KEY_RECORD_NAME, recordName);
                put(KEY_START_TIME, startTime);
                put(KEY_END_TIME, endTime);
                // Type and periodicity are stored as the objects themselves, not converted through
                // toString or getValue as the create request does. Their JSON form therefore
                // depends on how org.json serializes those types.
                put(KEY_TYPE, type);
                put(KEY_IS_PROTECTED, isProtected);
                put(KEY_FREQUENCY, peridocity);
            } catch (Exception e) {
                // Nothing
            }
        }

        /**
         * @return the lcn
         */
        public Integer getLcn() {
            // The getters return the values given to the constructor, including any value whose
            // key did not make it into the JSON.
            return lcn;
        }

        /**
         * @return the recordName
         */
        public String getRecordName() {
            return recordName;
        }

        /**
         * @return the startTime
         */
        public Long getStartTime() {
            return startTime;
        }

        /**
         * @return the endTime
         */
        public Long getEndTime() {
            return endTime;
        }

        /**
         * @return the type
         */
        public Type getType() {
            return type;
        }

        /**
         * @return the isProtected
         */
        public Boolean getIsProtected() {
            return isProtected;
        }

        /**
         * @return the peridocity
         */
        public Periodicity getPeridocity() {
            return peridocity;
        }

    }
}
