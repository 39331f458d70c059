/*
 * Turns the JSON body of a records-list reply into nested Java objects. Each constructor hands the
 * raw input to the LaBoxResponse superclass. If getJsonData then yields an object, it builds a
 * PvrResponse holding a status code and a list of Record entries. Each Record reads its keys one
 * by one, builds a RecordExtraData from its ExtraData object, and builds a list of Person entries
 * from its Persons array. All parsing happens in constructors. Afterwards the types expose only
 * getters and no setters, so their state is exactly what was parsed.
 */
package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import com.welvelia.android.tv.pvr.impl.labox.a.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaBoxGetRecordsListResponse extends LaBoxResponse {

    /**
     * Shared by PvrResponse and Record, which use it to log list entries they skip while parsing.
     */
    private static final Logger LOG_TAG = LoggerFactory.getLogger(LaBoxGetRecordsListResponse.class);


    /**
     * Set once in a constructor and null when the superclass yields no JSON data, so callers of
     * getPvrResponse must check for null.
     */
    private PvrResponse pvrResponse;

    public PvrResponse getPvrResponse() {
        return pvrResponse;
    }

    /**
     * Apart from the type passed to super, this constructor and the JSONObject one run identical
     * steps, so a change to one has to be mirrored in the other.
     */
    public LaBoxGetRecordsListResponse(final String pRequest) {
        super(pRequest);
        // Read only after super(...) has returned, so it reflects whatever the superclass
        // extracted from pRequest.
        JSONObject jsonData = this.getJsonData();
        if (jsonData != null) {
            pvrResponse = new PvrResponse(jsonData);
        } else {
            pvrResponse = null;
        }
    }

    public LaBoxGetRecordsListResponse(final JSONObject pRequest) {
        super(pRequest);
        JSONObject jsonData = this.getJsonData();
        if (jsonData != null) {
            pvrResponse = new PvrResponse(jsonData);
        } else {
            pvrResponse = null;
        }
    }

    /**
     * A non-static inner class, so each instance is bound to an enclosing
     * LaBoxGetRecordsListResponse and can only be created through one, as the outer constructors
     * do.
     */
    public class PvrResponse {

        private static final String KEY_PVR_RESPONSE_CODE = "PVRResponseCode";
        private static final String KEY_RECORDS = "Records";


        /**
         * Package-visible, but assigned only in the constructor below.
         */
        PvrResponseCode pvrResponseCode;
        ArrayList<Record> records;

        public PvrResponse(JSONObject response) {
            // The raw code string goes through PvrResponseCode.getValueOf, so what a missing or
            // unknown code becomes is decided by that method.
            pvrResponseCode = PvrResponseCode.getValueOf(JsonUtils.getString(response, KEY_PVR_RESPONSE_CODE));
            this.records = getRecords(JsonUtils.getJsonArray(response, KEY_RECORDS));
        }

        /**
         * Each element is parsed in its own try, so an element that throws is logged and skipped
         * while every other record is kept. A missing array yields an empty list, never null.
         */
        private ArrayList<Record> getRecords(JSONArray jsonArray) {
            ArrayList<Record> recordsTmp = new ArrayList<Record>();
            if (jsonArray != null) {
                // Example: a three-element array whose index 1 holds a string makes getJSONObject
                // throw at i=1. The warning names index 1, and the result holds two Records in
                // their original order, so list positions no longer match array indices.
                for (int i=0; i<jsonArray.length(); i++) {
                    try {
                        recordsTmp.add(new Record(jsonArray.getJSONObject(i)));
                    } catch (Exception e) {
                        LOG_TAG.warn("Skipping unreadable record at index " + i, e);
                    }
                }
            }
            return recordsTmp;
        }

        public PvrResponseCode getPvrResponseCode() {
            return pvrResponseCode;
        }

        /**
         * Returns the internal list itself rather than a copy, so a caller that adds or removes
         * entries changes what every later caller sees.
         */
        public ArrayList<Record> getRecords() {
            return records;
        }
    }


    /**
     * A static nested class, so it can be built from any JSONObject without an outer instance. It
     * represents one entry of the Records array.
     */
    public static class Record {

        private static final String KEY_ORDER = "Order";
        private static final String KEY_IMAGE = "Image";
        private static final String KEY_COVER = "Cover";
        private static final String KEY_TITLE = "Title";
        private static final String KEY_DURATION = "Duration";
        private static final String KEY_CSA = "CSA";
        private static final String KEY_IS_PROTECTED = "IsProtected";
        /**
         * The "category" and "Category" keys differ only in letter case. JSON keys are
         * case-sensitive, so they are read separately into category1 and category2.
         */
        private static final String KEY_CATEGORY1 = "category";
        private static final String KEY_LCN = "LCN";
        private static final String KEY_CHANNEL_NAME = "channelName";
        private static final String KEY_EXTRA_DATA = "ExtraData";
        private static final String KEY_SYNOPSIS = "Synopsis";
        private static final String KEY_TCSH_CRITIC = "TCSH_Critic";
        private static final String KEY_ID_BROADCAST = "IdBroadcast";
        private static final String KEY_STATE = "State";
        private static final String KEY_BEGIN = "begin";
        private static final String KEY_END = "end";
        private static final String KEY_PERIODICITY = "periodicity";
        private static final String KEY_PERSONS = "Persons";
        private static final String KEY_TYPE_EMISSION = "TypeEmission";
        private static final String KEY_TASK_START = "TaskStart";
        private static final String KEY_TASK_END = "TaskEnd";
        private static final String KEY_TCSH_RATE = "TCSH_Rate";
        private static final String KEY_IS_DOLBY = "IsDolby";
        private static final String KEY_FILE_NAME = "FileName";
        private static final String KEY_RECORD_ID = "RecordId";
        private static final String KEY_EPG_ID = "EPGId";
        private static final String KEY_END_TIME = "EndTime";
        private static final String KEY_PVR_ID = "PVRId";
        private static final String KEY_RECORD_NAME = "RecordName";
        private static final String KEY_CATEGORY2 = "Category";
        private static final String KEY_PHOTO = "Photo";
        private static final String KEY_CHANNEL_ID_NC = "ChannelIDNC";
        private static final String KEY_IS_SHARE_CASTABLE = "IsSharecastable";
        /**
         * Record reads "StartTime" with a capital S, while RecordExtraData reads "startTime". The
         * two classes cannot share key constants.
         */
        private static final String KEY_START_TIME = "StartTime";
        private static final String KEY_TYPE = "Type";

        private Integer order;
        private String image;
        private String cover;
        private String title;
        private Integer duration;
        private String csa;
        private Boolean isProtected;
        private String category1;
        private String lcn;
        private String channelName;
        private RecordExtraData extraData;
        private String synopsis;
        private String tcshCritic;
        private String idBroadcast;
        private String state;
        /**
         * begin, end, taskStart and taskEnd stay as raw Long values, while startTime and endTime
         * below are parsed into Date objects.
         */
        private Long begin;
        private Long end;
        private Periodicity periodicity;
        private ArrayList<Person> persons;
        private String typeEmission;
        private Long taskStart;
        private Long taskEnd;
        private String tcshRate;
        /**
         * Held as an Integer and read with getInteger, unlike isProtected and isSharecastable,
         * which are Booleans.
         */
        private Integer isDolby;
        private String fileName;
        private String recordId;
        private String epgId;
        private Date endTime;
        private String pvrId;
        private String recordName;
        private String category2;
        private String photo;
        private Integer channelIDNC;
        private Boolean isSharecastable;
        private Date startTime;
        private Type type;

        /**
         * Any exception thrown while reading a field ends construction. getRecords then catches it
         * and drops the whole entry, so one unreadable field loses the entire Record rather than
         * leaving a partial one.
         */
        public Record(JSONObject record) {
            order = JsonUtils.getInteger(record, KEY_ORDER);
            image = JsonUtils.getString(record, KEY_IMAGE);
            cover = JsonUtils.getString(record, KEY_COVER);
            title = JsonUtils.getString(record, KEY_TITLE);
            duration = JsonUtils.getInteger(record, KEY_DURATION);
            csa = JsonUtils.getString(record, KEY_CSA);
            isProtected = JsonUtils.getBoolean(record, KEY_IS_PROTECTED);
            category1 = JsonUtils.getString(record, KEY_CATEGORY1);
            lcn = JsonUtils.getString(record, KEY_LCN);
            channelName = JsonUtils.getString(record, KEY_CHANNEL_NAME);
            // new always produces an object, so getExtraData is never null for a built Record,
            // even when ExtraData is absent. In that case RecordExtraData receives whatever
            // getJsonObject returned for the missing key.
            this.extraData = new RecordExtraData(JsonUtils.getJsonObject(record, KEY_EXTRA_DATA));
            synopsis = JsonUtils.getString(record, KEY_SYNOPSIS);
            tcshCritic = JsonUtils.getString(record, KEY_TCSH_CRITIC);
            idBroadcast = JsonUtils.getString(record, KEY_ID_BROADCAST);
            state = JsonUtils.getString(record, KEY_STATE);
            begin = JsonUtils.getLong(record, KEY_BEGIN);
            end = JsonUtils.getLong(record, KEY_END);
            // Both periodicity here and type below go through their enum's getValueOf, which
            // decides how an unknown or missing string is handled.
            periodicity = Periodicity.getValueOf(JsonUtils.getString(record, KEY_PERIODICITY));
            // getPersons always returns a list, so persons is empty rather than null when the
            // Persons key is missing.
            persons = getPersons(JsonUtils.getJsonArray(record, KEY_PERSONS));
            typeEmission = JsonUtils.getString(record, KEY_TYPE_EMISSION);
            taskStart = JsonUtils.getLong(record, KEY_TASK_START);
            taskEnd = JsonUtils.getLong(record, KEY_TASK_END);
            tcshRate = JsonUtils.getString(record, KEY_TCSH_RATE);
            isDolby = JsonUtils.getInteger(record, KEY_IS_DOLBY);
            fileName = JsonUtils.getString(record, KEY_FILE_NAME);
            recordId = JsonUtils.getString(record, KEY_RECORD_ID);
            epgId = JsonUtils.getString(record, KEY_EPG_ID);
            // Each date field gets its own new SimpleDateFormat, so no formatter state is shared
            // between fields or threads. The pattern is four-digit year, month and day, then
            // 24-hour time to the second, with a French locale.
            endTime = JsonUtils.getDate(record, KEY_END_TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH));
            pvrId = JsonUtils.getString(record, KEY_PVR_ID);
            recordName = JsonUtils.getString(record, KEY_RECORD_NAME);
            category2 = JsonUtils.getString(record, KEY_CATEGORY2);
            photo = JsonUtils.getString(record, KEY_PHOTO);
            channelIDNC = JsonUtils.getInteger(record, KEY_CHANNEL_ID_NC);
            isSharecastable = JsonUtils.getBoolean(record, KEY_IS_SHARE_CASTABLE);
            startTime = JsonUtils.getDate(record, KEY_START_TIME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH));
            type = Type.getValueOf(JsonUtils.getString(record, KEY_TYPE));
        }

        /**
         * Same rule as the records list: a failing entry is logged and skipped, and every other
         * person is kept. A missing array gives an empty list, never null.
         */
        private static ArrayList<Person> getPersons(JSONArray jsonArray) {
            ArrayList<Person> personsTmp = new ArrayList<Person>();
            if (jsonArray != null) {
                // An entry whose Role is unrecognised is still kept, because Role.getValueOf
                // returns null instead of throwing. Only entries that are not JSON objects, or
                // whose Person constructor throws, are dropped.
                for (int i=0; i<jsonArray.length(); i++) {
                    try {
                        personsTmp.add(new Person(jsonArray.getJSONObject(i)));
                    } catch (Exception e) {
                        LOG_TAG.warn("Skipping unreadable person at index " + i, e);
                    }
                }
            }
            return personsTmp;
        }



        public Integer getOrder() {
            return order;
        }

        public String getImage() {
            return image;
        }

        public String getCover() {
            return cover;
        }

        public String getTitle() {
            return title;
        }

        public Integer getDuration() {
            return duration;
        }

        public String getCsa() {
            return csa;
        }

        public Boolean getIsProtected() {
            return isProtected;
        }

        public String getCategory1() {
            return category1;
        }

        public String getLcn() {
            return lcn;
        }

        public String getChannelName() {
            return channelName;
        }

        /**
         * Never null for a constructed Record, because the constructor always creates one.
         */
        public RecordExtraData getExtraData() {
            return extraData;
        }

        public String getSynopsis() {
            return synopsis;
        }

        public String getTcshCritic() {
            return tcshCritic;
        }

        public String getIdBroadcast() {
            return idBroadcast;
        }

        public String getState() {
            return state;
        }

        public Long getBegin() {
            return begin;
        }

        public Long getEnd() {
            return end;
        }

        public Periodicity getPeriodicity() {
            return periodicity;
        }

        /**
         * Returns the internal list rather than a copy, so edits made by a caller persist.
         */
        public ArrayList<Person> getPersons() {
            return persons;
        }

        public String getTypeEmission() {
            return typeEmission;
        }

        public Long getTaskStart() {
            return taskStart;
        }

        public Long getTaskEnd() {
            return taskEnd;
        }

        public String getTcshRate() {
            return tcshRate;
        }

        public Integer getIsDolby() {
            return isDolby;
        }

        public String getFileName() {
            return fileName;
        }

        public String getRecordId() {
            return recordId;
        }

        public String getEpgId() {
            return epgId;
        }

        public Date getEndTime() {
            return endTime;
        }

        public String getPvrId() {
            return pvrId;
        }

        public String getRecordName() {
            return recordName;
        }

        public String getCategory2() {
            return category2;
        }

        public String getPhoto() {
            return photo;
        }

        public Integer getChannelIDNC() {
            return channelIDNC;
        }

        public Boolean getIsSharecastable() {
            return isSharecastable;
        }

        public Date getStartTime() {
            return startTime;
        }

        public Type getType() {
            return type;
        }
    }

    /**
     * Mirrors many Record keys but with different types. TaskStart and TaskEnd are parsed as
     * Dates, the lower-case startTime and endTime keys as Longs, and TCSH_Rate as an Integer
     * rather than a String. Changing how Record reads a key does not change how this class reads
     * it.
     */
    public static class RecordExtraData {

        private static final String KEY_ID_PVR_ = "IdPVR";
        private static final String KEY_ID_BROADCAST = "IdBroadcast";
        private static final String KEY_TITLE = "Title";
        private static final String KEY_TASK_START = "TaskStart";
        private static final String KEY_TASK_END = "TaskEnd";
        private static final String KEY_PHOTO = "Photo";
        private static final String KEY_LCN = "LCN";
        private static final String KEY_EMISSION_TYPE = "EmissionType";
        private static final String KEY_FOLDER_NAME = "FolderName";
        private static final String KEY_FOLDER_IMG = "FolderImg";
        private static final String KEY_CHANNEL_NAME = "ChannelName";
        private static final String KEY_SEASON_NUMBER = "SeasonNumber";
        private static final String KEY_SEASON_LENGTH = "SeasonLength";
        private static final String KEY_EPISODE_NUMBER = "EpisodeNumber";
        private static final String KEY_TOURNAMENT = "Tournament";
        private static final String KEY_TOURNAMENT_PART = "TournamentPart";
        private static final String KEY_EVENT = "Event";
        private static final String KEY_EVENT_PART = "EventPart";
        private static final String KEY_PLACE = "Place";
        private static final String KEY_TOURNAMENT_DATE = "TournamentDate";
        private static final String KEY_IS_PROTECTED = "IsProtected";
        private static final String KEY_CSA = "CSA";
        private static final String KEY_SYNOPSIS = "Synopsis";
        private static final String KEY_TCSH_CRITIC = "TCSH_Critic";
        private static final String KEY_TCSH_RATE = "TCSH_Rate";
        private static final String KEY_IS_DOLBY = "IsDolby";
        private static final String KEY_RECORD_ID = "RecordId";
        private static final String KEY_STATE = "State";
        private static final String KEY_DURATION = "Duration";
        private static final String KEY_START_TIME = "startTime";
        private static final String KEY_END_TIME = "endTime";

        private String idPvr;
        private String idBroadcast;
        private String title;
        private Date taskStart;
        private Date taskEnd;
        private String photo;
        private String lcn;
        private String emissionType;
        private String folderName;
        private String folderImg;
        private String channelName;
        private String seasonNumber;
        private String seasonLength;
        private String episodeNumber;
        /**
         * The Tournament and State fields start with a capital letter. They are reached through
         * getTournament and getState.
         */
        private String Tournament;
        private String tournamentPart;
        private String event;
        private String eventPart;
        private String place;
        private String tournamentDate;
        private Boolean isProtected;
        private String csa;
        private String synopsis;
        private String tcshCritic;
        private Integer tcshRate;
        private Integer isDolby;
        private String recordId;
        private String State;
        private Integer duration;
        private Long startTime;
        private Long endTime;

        /**
         * Every read goes through JsonUtils with this same object, which Record takes straight
         * from its ExtraData key. No check happens here before the reads.
         */
        public RecordExtraData(JSONObject jsonObject) {
            this.idPvr = JsonUtils.getString(jsonObject, KEY_ID_PVR_);
            this.idBroadcast = JsonUtils.getString(jsonObject, KEY_ID_BROADCAST);
            this.title = JsonUtils.getString(jsonObject, KEY_TITLE);
            this.taskStart = JsonUtils.getDate(jsonObject, KEY_TASK_START, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH));
            this.taskEnd = JsonUtils.getDate(jsonObject, KEY_TASK_END, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRENCH));
            this.photo = JsonUtils.getString(jsonObject, KEY_PHOTO);
            this.lcn = JsonUtils.getString(jsonObject, KEY_LCN);
            this.emissionType = JsonUtils.getString(jsonObject, KEY_EMISSION_TYPE);
            this.folderName = JsonUtils.getString(jsonObject, KEY_FOLDER_NAME);
            this.folderImg = JsonUtils.getString(jsonObject, KEY_FOLDER_IMG);
            this.channelName = JsonUtils.getString(jsonObject, KEY_CHANNEL_NAME);
            this.seasonNumber = JsonUtils.getString(jsonObject, KEY_SEASON_NUMBER);
            this.seasonLength = JsonUtils.getString(jsonObject, KEY_SEASON_LENGTH);
            this.episodeNumber = JsonUtils.getString(jsonObject, KEY_EPISODE_NUMBER);
            this.Tournament = JsonUtils.getString(jsonObject, KEY_TOURNAMENT);
            this.tournamentPart = JsonUtils.getString(jsonObject, KEY_TOURNAMENT_PART);
            this.event = JsonUtils.getString(jsonObject, KEY_EVENT);
            this.eventPart = JsonUtils.getString(jsonObject, KEY_EVENT_PART);
            this.place = JsonUtils.getString(jsonObject, KEY_PLACE);
            this.tournamentDate = JsonUtils.getString(jsonObject, KEY_TOURNAMENT_DATE);
            this.isProtected = JsonUtils.getBoolean(jsonObject, KEY_IS_PROTECTED);
            this.csa = JsonUtils.getString(jsonObject, KEY_CSA);
            this.synopsis = JsonUtils.getString(jsonObject, KEY_SYNOPSIS);
            this.tcshCritic = JsonUtils.getString(jsonObject, KEY_TCSH_CRITIC);
            this.tcshRate = JsonUtils.getInteger(jsonObject, KEY_TCSH_RATE);
            this.isDolby = JsonUtils.getInteger(jsonObject, KEY_IS_DOLBY);
            this.recordId = JsonUtils.getString(jsonObject, KEY_RECORD_ID);
            this.State = JsonUtils.getString(jsonObject, KEY_STATE);
            this.duration = JsonUtils.getInteger(jsonObject, KEY_DURATION);
            this.startTime = JsonUtils.getLong(jsonObject, KEY_START_TIME);
            this.endTime = JsonUtils.getLong(jsonObject, KEY_END_TIME);

        }

        public String getIdPvr() {
            return idPvr;
        }

        public String getIdBroadcast() {
            return idBroadcast;
        }

        public String getTitle() {
            return title;
        }

        public Date getTaskStart() {
            return taskStart;
        }

        public Date getTaskEnd() {
            return taskEnd;
        }

        public String getPhoto() {
            return photo;
        }

        public String getLcn() {
            return lcn;
        }

        public String getEmissionType() {
            return emissionType;
        }

        public String getFolderName() {
            return folderName;
        }

        public String getFolderImg() {
            return folderImg;
        }

        public String getChannelName() {
            return channelName;
        }

        public String getSeasonNumber() {
            return seasonNumber;
        }

        public String getSeasonLength() {
            return seasonLength;
        }

        public String getEpisodeNumber() {
            return episodeNumber;
        }

        public String getTournament() {
            return Tournament;
        }

        public String getTournamentPart() {
            return tournamentPart;
        }

        public String getEvent() {
            return event;
        }

        public String getEventPart() {
            return eventPart;
        }

        public String getPlace() {
            return place;
        }

        public String getTournamentDate() {
            return tournamentDate;
        }

        public Boolean getIsProtected() {
            return isProtected;
        }

        public String getCsa() {
            return csa;
        }

        public String getSynopsis() {
            return synopsis;
        }

        public String getTcshCritic() {
            return tcshCritic;
        }

        public Integer getTcshRate() {
            return tcshRate;
        }

        public Integer getIsDolby() {
            return isDolby;
        }

        public String getRecordId() {
            return recordId;
        }

        public String getState() {
            return State;
        }

        public Integer getDuration() {
            return duration;
        }

        public Long getStartTime() {
            return startTime;
        }

        public Long getEndTime() {
            return endTime;
        }
    }



    /**
     * Parsed from one element of a Record's Persons array by Record.getPersons.
     */
    public static class Person {

        private static final String KEY_FIRST_NAME = "FirstName";
        private static final String KEY_LAST_NAME = "LastName";
        private static final String KEY_CREDIT_FUNCTION = "CreditFunction";
        private static final String KEY_ROLE = "Role";


        /**
         * Maps the exact strings found under the Role key to constants. toString returns that wire
         * string, not the constant name.
         */
        public enum Role {
            ACTOR("Acteur"),
            REALISATOR("alisateur")
        ;

            private String role;
            private Role(final String pRole) {
                this.role = pRole;
            }

            @Override
            public String toString() {
                return this.role;
            }

            /**
             * Scans both constants and compares with equals, so matching is exact and
             * case-sensitive. A null pRole matches nothing and gives null, as does any other
             * unlisted string. Any exception is also turned into null, so this method never
             * throws.
             */
            public static Role getValueOf(String pRole) {
                try {
                    for (Role role : values()) {
                        if (role.role.equals(pRole)) {
                            return role;
                        }
                    }
                    return null;
                } catch(Exception e) {
                    return null;
                }
            }

        }

        private String firstName;
        private String lastName;
        private String creditFunction;
        private Role role;

        public Person(JSONObject person) {
            this.firstName = JsonUtils.getString(person, KEY_FIRST_NAME);
            this.lastName = JsonUtils.getString(person, KEY_LAST_NAME);
            this.creditFunction = JsonUtils.getString(person, KEY_CREDIT_FUNCTION);
            // role is null when the Role key is missing or holds neither listed string.
            // creditFunction is kept as the raw string either way.
            this.role = Role.getValueOf(JsonUtils.getString(person, KEY_ROLE));
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getCreditFunction() {
            return creditFunction;
        }

        public Role getRole() {
            return role;
        }
    }
}
