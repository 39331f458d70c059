/*
 * Holds one TV channel's identifiers and display data, filled through setters (for example by the
 * live-session parser) with an optional JSON snapshot attached through setJson. Identity rests
 * only on the NC id: equals compares it against another Channel or against a ProgramDiffusion's
 * channel id, and hashCode returns it. Two channels with the same NC id but different names
 * therefore count as equal.
 */
package com.welvelia.android.tv.remote.ncbox.data.model.labox;

import com.welvelia.android.tv.remote.ncbox.data.model.live.ProgramDiffusion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

/**
 * Class that provides channel model
 */
public class Channel {

	private static final Logger logger = LoggerFactory.getLogger(Channel.class);
	/**
	 * Sole basis of identity: equals and hashCode read only this value.
	 */
	private int ncId;
	/**
	 * Zapping number, set separately from ncId and not part of equality.
	 */
	private int zappingId;
	private Integer plurimediaId;
	private String name;
	private String category;
	private String imsLabel;
	private String imsCypher;
	private Boolean startOver;
	private Integer shareCastRules;
	private String replayShopId;
	private String ottNetwork;
	private String ottDevice;
	private String streamingId;
	private String streamingUrl;
	private String streamingSignedUrl;
	private boolean subscribed;
	private boolean sharecastable;
	private String definition;
	/**
	 * Optional JSON snapshot of the channel, printed verbatim by toString.
	 */
	private JSONObject json;

	public Channel() {
	}

	/**
	 * Gets channel name
	 *
	 * @return the channel name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets channel name
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	

	/**
	 * Gets channel ncid
	 *
	 * @return
     */
	public int getNcId() {
		return ncId;
	}

	/**
	 * Sets channel nc id
	 * 
	 * @param ncId
	 */
	public void setNcId(int ncId) {
		this.ncId = ncId;
	}
	
	/**
	 * Gets channel zapping id
	 *
	 * @return
     */
	public int getZappingId() {
		return zappingId;
	}

	/**
	 * Sets channel zapping id
	 * 
	 * @param zappingId
	 */
	public void setZappingId(int zappingId) {
		this.zappingId = zappingId;
	}
	
	/**
	 * Set the json representing this channel
	 * 
	 * @param json
	 */
	public void setJson(JSONObject json){
		this.json = json;
	}

	@Override
	public String toString() {
		return "Channel{" +
				"NcId=" + ncId +
				", ZappingId=" + zappingId +
				", PlurimediaId=" + plurimediaId +
				", Name='" + name + '\'' +
				", Category='" + category + '\'' +
				", ImsLabel='" + imsLabel + '\'' +
				", ImsCypher='" + imsCypher + '\'' +
				", IsStartOver=" + startOver +
				", ShareCastRules=" + shareCastRules +
				", ReplayShopId='" + replayShopId + '\'' +
				", OttNetwork='" + ottNetwork + '\'' +
				", OttDevice='" + ottDevice + '\'' +
				", StreamingId='" + streamingId + '\'' +
				", StreamingURL='" + streamingUrl + '\'' +
				", StreamingSignedURL='" + streamingSignedUrl + '\'' +
				", IsSubscribed=" + subscribed +
				", IsSharecastable=" + sharecastable +
				", Definition='" + definition + '\'' +
				", json=" + json +
				'}';
	}

	/**
	 * Matches a Channel by NC id, and also a ProgramDiffusion whose getChannelId equals this NC
	 * id. Anything else returns false, including null, because instanceof fails on null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Channel) {
			Channel c = (Channel) o;
			return getNcId() == c.getNcId();
		} else if (o instanceof ProgramDiffusion) {
			ProgramDiffusion p = (ProgramDiffusion) o;
			return getNcId() == p.getChannelId();
		} else {
			return false;
		}
	}

	/**
	 * Returns the NC id itself, which stays consistent with equals for Channel-to-Channel
	 * comparisons; a channel with NC id 42 hashes to 42.
	 */
	@Override
	public int hashCode() {
		return getNcId();
	}
}
