/*
 * Builds a LiveSession from the box's session message. parse first reads the top-level playback
 * fields, then the LiveItem object, filling a Channel and a ProgramInfo from its CurrentChannel
 * and CurrentProgram parts. Start and end times are parsed from dd/MM/yyyy HH:mm text into epoch
 * seconds. The picture link is the given image path with the Photo value appended. When parsing
 * stops early, the data already read is kept.
 */
package com.welvelia.android.tv.remote.ncbox.data.session;

import com.welvelia.android.tv.remote.ncbox.data.model.labox.Channel;
import com.welvelia.android.tv.remote.ncbox.data.model.live.ProgramDetails;
import com.welvelia.android.tv.remote.ncbox.data.model.live.ProgramInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveSession extends SessionBase {
	private static Logger logger = LoggerFactory.getLogger(LiveSession.class);
	
	private String sessionName;
	private int timeshifting;
	private int bufferSize;
	private int speed;
	
	protected ProgramInfo programInfo;
	protected ProgramDetails programDetails;
	protected Channel channel;
	public JSONObject json;
	
	/**
	 * No time zone or locale is set, so times are read in the JVM defaults.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	public LiveSession(){
		
	}
	
	public static LiveSession parse(String message, String imagePath) {
		LiveSession session = null;
		
		// Null, empty or a bare {} after trimming returns null. Any other text yields a session
		// object even if JSON parsing then fails, in which case its fields keep their defaults.
		if( message != null && !message.isEmpty() && !message.trim().equals("{}")) {
			session = new LiveSession();
			try {
				JSONObject json = new JSONObject(message);
				session.sessionName = json.optString("SessionName",null);
				session.timeshifting = json.optInt("Timeshifting",0);
				session.bufferSize = json.optInt("BufferSize",0);
				session.speed = json.optInt("Speed",0);
				session.json = json;
				
				// getJSONObject throws when LiveItem is missing or is not an object, so the catch
				// returns the session with only the top-level fields set.
				JSONObject jsonLiveItem = json.getJSONObject("LiveItem");
				if( jsonLiveItem!=null){
					session.channel = new Channel();
					session.programInfo = new ProgramInfo();
					session.programDetails = new ProgramDetails();
					JSONObject jsonChannel = jsonLiveItem.optJSONObject("CurrentChannel");
					if( jsonChannel != null){
						session.channel.setName(jsonChannel.optString("Name"));
						session.channel.setZappingId(jsonChannel.optInt("Id"));
						session.channel.setNcId(jsonChannel.optInt("IdNC"));
						session.programInfo.setChannelName(jsonChannel.optString("Name"));
						session.programInfo.setStatus(jsonChannel.optInt("Id"));
						session.programInfo.setChannelId(jsonChannel.optInt("IdNC"));
						// Rebuilds a small channel JSON in which the LCN key holds the zapping id,
						// instead of keeping the raw CurrentChannel object.
						JSONObject jsonChannelData = new JSONObject();
						try {
							jsonChannelData.put("Name", session.channel.getName());
							jsonChannelData.put("LCN", session.channel.getZappingId());
							jsonChannelData.put("IdNC", session.channel.getNcId());
						}catch (JSONException e) {

						}
						session.channel.setJson(jsonChannelData);
					}
					
					// A missing CurrentProgram throws here and ends parsing, but the channel
					// filled above is kept.
					JSONObject jsonProgram = jsonLiveItem.getJSONObject("CurrentProgram");
					if( jsonProgram != null){
						session.programInfo.setProgramName(jsonProgram.optString("Name"));
						session.programInfo.setReview(jsonProgram.optString("Category"));
						try {
							String strTime = jsonProgram.optString("StartTime");
							// Epoch milliseconds divided by 1000 give seconds; 1,600,000,000,000
							// ms becomes 1,600,000,000. A missing StartTime gives "", which fails
							// to parse, so neither time is set; if only EndTime fails, just the
							// end time is left unset.
							Long longTime = (dateFormat.parse(strTime)).getTime() / 1000;
							session.programInfo.setStartTime(longTime);
							strTime = jsonProgram.optString("EndTime");
							longTime = (dateFormat.parse(strTime)).getTime() / 1000;
							session.programInfo.setEndTime(longTime);
						} catch (ParseException e) {

						}
						// imagePath is prepended as is. A missing Photo yields imagePath alone,
						// and a null imagePath yields text that starts with "null".
						session.programInfo.setPictureLink(imagePath+jsonProgram.optString("Photo"));
						session.programInfo.setEmissionId(jsonProgram.optString("EPGId"));
					}
				}
					
			} catch (JSONException e) {
					
			}
		} 
	
		return session;
	}
}
