/*
 * Parses the live-TV part of a session report into session name, timeshifting, buffer size and
 * speed, plus a ProgramInfo built from the LiveItem's current channel and current program, keeping
 * the raw JSONObject in the public json field. Program start and end texts in day/month/year
 * hour:minute form become epoch seconds.
 */
package com.welvelia.android.tv.remote.session;

import com.welvelia.android.tv.remote.ncbox.data.model.live.ProgramInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveSession {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LiveSession.class);

    /**
     * Parses in the device's default time zone and has no seconds field, so stored times carry
     * whole minutes only.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    private String sessionName;
    private int timeshifting;
    private int bufferSize;
    private int speed;
    protected ProgramInfo programInfo;
    public JSONObject json;

    /**
     * Returns null only for null, empty or exactly "{}" after trimming; "{ }" is parsed as JSON,
     * then the LiveItem lookup throws and the session comes back with json set and programInfo
     * null. A JSONException is swallowed, so fields read before it keep their values.
     */
    public static LiveSession parse(String data) {
        LiveSession session = null;
        if (data != null && !data.isEmpty() && !data.trim().equals("{}")) {
            session = new LiveSession();
            try {
                JSONObject json = new JSONObject(data);
                session.sessionName = json.optString("SessionName", null);
                session.timeshifting = json.optInt("Timeshifting", 0);
                session.bufferSize = json.optInt("BufferSize", 0);
                session.speed = json.optInt("Speed", 0);
                session.json = json;
                JSONObject liveItem = json.getJSONObject("LiveItem");
                if (liveItem != null) {
                    session.programInfo = new ProgramInfo();
                    // A missing CurrentChannel leaves the channel fields unset; CurrentProgram is
                    // still read.
                    JSONObject currentChannel = liveItem.optJSONObject("CurrentChannel");
                    if (currentChannel != null) {
                        session.programInfo.setChannelName(currentChannel.optString("Name"));
                        session.programInfo.setStatus(currentChannel.optInt("Id"));
                        session.programInfo.setChannelId(currentChannel.optInt("IdNC"));
                    }

                    JSONObject currentProgram = liveItem.getJSONObject("CurrentProgram");
                    if (currentProgram != null) {
                        session.programInfo.setProgramName(currentProgram.optString("Name"));
                        session.programInfo.setReview(currentProgram.optString("Category"));
                        // StartTime and EndTime share one try: a missing or malformed StartTime
                        // (optString gives "") throws ParseException before EndTime is read,
                        // leaving both unset, while EPGId below is still stored.
                        try {
                            String startStr = currentProgram.optString("StartTime");
                            // getTime() is milliseconds since the epoch, so dividing by 1000
                            // stores seconds.
                            Long startTime = DATE_FORMAT.parse(startStr).getTime() / 1000;
                            session.programInfo.setStartTime(startTime);
                            String endStr = currentProgram.optString("EndTime");
                            Long endTime = DATE_FORMAT.parse(endStr).getTime() / 1000;
                            session.programInfo.setEndTime(endTime);
                        } catch (ParseException e) {
                        }
                        session.programInfo.setEmissionId(currentProgram.optString("EPGId"));
                    }
                }
            } catch (JSONException e) {
            }
        }
        return session;
    }

    public ProgramInfo getProgramInfo() {
        return programInfo;
    }

    public void setProgramInfo(ProgramInfo programInfo) {
        this.programInfo = programInfo;
    }

}
