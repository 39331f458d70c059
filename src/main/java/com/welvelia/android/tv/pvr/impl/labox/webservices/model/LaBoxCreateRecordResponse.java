/*
 * Parses the box's reply to a create-record call. The base class parses the raw string, and the
 * constructor hands its data object to PvrResponse. PvrResponse reads the response code, message,
 * new recording, conflict flag and list of conflicting recordings. Each recording object becomes a
 * Record, whose start and end times are shifted by a fixed zone offset. Parsing failures are
 * absorbed at each level, so callers get null or partial fields rather than exceptions.
 */
package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import com.welvelia.android.tv.pvr.impl.labox.LaBoxException;
import com.welvelia.android.tv.pvr.impl.labox.a.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaBoxCreateRecordResponse extends LaBoxResponse {

    private final static Logger LOG_TAG = LoggerFactory.getLogger(LaBoxCreateRecordResponse.class);
    private PvrResponse pvrResponse;

    public LaBoxCreateRecordResponse(String strResponse) {
        super(strResponse);
        JSONObject data = getJsonData();
        // With no data object there is nothing to parse, so getPvrResponse returns null and
        // callers must check for that.
        if (data != null) {
            pvrResponse = new PvrResponse(data);
        } else {
            pvrResponse = null;
        }
    }

    public PvrResponse getPvrResponse() {
        return pvrResponse;
    }

    public class PvrResponse {
        private static final String KEY_PVR_RESPONSE_CODE = "PVRResponseCode";
        private static final String KEY_MESSAGE = "Message";
        private static final String KEY_NEW_REC = "NewRec";
        private static final String KEY_CONFLICT_OCCURED = "ConflictOccured";
        private static final String KEY_CONFLICTING_RECORDS = "ConflictingRecords";

        private LaBoxResponse.PvrResponseCode pvrResponseCode;
        private LaBoxResponse.Message message;
        private Record record;
        private Boolean conflictOccured;
        private ArrayList<Record> conflictingRecords;

        /**
         * Fields are read in this order, and the first exception silently stops the rest, leaving
         * later fields null. A NewRec that Record cannot parse is the exception to this: it leaves
         * only record null, and conflictOccured and conflictingRecords are still read.
         */
        public PvrResponse(JSONObject pvrResponseObject) {
            try {
                this.pvrResponseCode = LaBoxResponse.PvrResponseCode.getValueOf(JsonUtils.getString(pvrResponseObject, KEY_PVR_RESPONSE_CODE));
                this.message = LaBoxResponse.Message.getValueOf(JsonUtils.getString(pvrResponseObject, KEY_MESSAGE));
                try {
                    this.record = new Record(JsonUtils.getJsonObject(pvrResponseObject, KEY_NEW_REC));
                } catch (Exception e) {
                    this.record = null;
                }
                this.conflictOccured = JsonUtils.getBoolean(pvrResponseObject, KEY_CONFLICT_OCCURED);
                // getConflictingRecords returns a list even when the array is missing. If an
                // earlier line throws, this line is never reached and the field stays null, so
                // callers of the getter cannot assume they get a list.
                this.conflictingRecords = getConflictingRecords(JsonUtils.getJsonArray(pvrResponseObject, KEY_CONFLICTING_RECORDS));
            } catch (Exception e) {

            }
        }

        /**
         * This never returns null. A null array gives an empty list, and a bad element is skipped
         * while every other record is kept.
         */
        ArrayList<Record> getConflictingRecords(JSONArray recordsArray) {
            ArrayList<Record> conflictingRecords = new ArrayList<>();
            if (recordsArray != null) {
                // Each element is parsed on its own. With three entries where the second lacks
                // EndTime, the list holds the first and the third.
                for (int i = 0; i < recordsArray.length(); i++) {
                    try {
                        conflictingRecords.add(new Record(recordsArray.getJSONObject(i)));
                    } catch (Exception e) {
                    }
                }
            }
            return conflictingRecords;
        }

        public LaBoxResponse.PvrResponseCode getPvrResponseCode() {
            return pvrResponseCode;
        }

        public LaBoxResponse.Message getMessage() {
            return message;
        }

        public Record getRecord() {
            return record;
        }

        public Boolean getConflictOccured() {
            return conflictOccured;
        }

        public ArrayList<Record> getConflictingRecords() {
            return conflictingRecords;
        }
    }

    /**
     * Built only from a complete record object: any field that fails to read makes the constructor
     * throw LaBoxException. A Record therefore either exists with every field read or is not
     * created at all.
     */
    public static class Record {
        private final static Logger LOG_TAG = LoggerFactory.getLogger(LaBoxCreateRecordResponse.class);

        private static final String KEY_LCN = "LCN";
        private static final String KEY_RECORD_NAME = "RecordName";
        private static final String KEY_START_TIME = "StartTime";
        private static final String KEY_END_TIME = "EndTime";
        private static final String KEY_TYPE = "Type";
        private static final String KEY_IS_PROTECTED = "isProtected";
        private static final String KEY_PVRID = "PVRId";

        private Integer lcn;
        private String recordName;
        private Long startTime;
        private Long endTime;
        private Type type;
        private Boolean isProtected;
        private Integer pvrId;

        public Record(JSONObject record) throws LaBoxException {

            try {
                // Etc zone names use inverted signs, so Etc/GMT+1 is one hour behind UTC with no
                // daylight saving, and getOffset returns minus 3,600,000 milliseconds.
                TimeZone timezone = TimeZone.getTimeZone("Etc/GMT+1");
                lcn = JsonUtils.getInteger(record, KEY_LCN);
                recordName = JsonUtils.getString(record, KEY_RECORD_NAME);
                startTime = JsonUtils.getLong(record, KEY_START_TIME);
                // The timestamp is treated as epoch milliseconds and moved back one hour, so
                // 7,200,000 becomes 3,600,000. If JsonUtils returns null, unboxing throws here and
                // the catch turns that into a LaBoxException.
                startTime = startTime + timezone.getOffset(startTime);
                endTime = JsonUtils.getLong(record, KEY_END_TIME);
                endTime = endTime + timezone.getOffset(endTime);
                type = Type.getValueOf(JsonUtils.getString(record, KEY_TYPE));
                isProtected = JsonUtils.getBoolean(record, KEY_IS_PROTECTED);
                pvrId = JsonUtils.getInteger(record, KEY_PVRID);

            } catch (Exception e) {
                // The caught exception is discarded and replaced by a generic parsing error, so
                // the key that failed is not reported.
                throw new LaBoxException(LaBoxException.unknown, "Parsing error");
            }
        }

        public Integer getPvrId() {
            return pvrId;
        }

        public Integer getLcn() {
            return lcn;
        }


        public String getRecordName() {
            return recordName;
        }

        public long getStartTime() {
            // Returns a primitive. The constructor's arithmetic guarantees that startTime is
            // non-null in any constructed Record, so unboxing here cannot fail.
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public Type getType() {
            return type;
        }

        public Boolean getIsProtected() {
            return isProtected;
        }
    }
}
