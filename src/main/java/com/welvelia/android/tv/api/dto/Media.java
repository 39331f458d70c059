/*
 * Gson model for one content entry, with fields bound to JSON keys and left null, or -1 for order
 * and duration, when a key is absent. Besides getters it turns raw strings into typed values:
 * moralityLevel into a two-level age rating, the diffusion date strings into epoch milliseconds,
 * and type into a ContentType. createFakeCopy derives a FAKE entry from another entry.
 */
package com.welvelia.android.tv.api.dto;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Media {

	public Media() {
	}

	public enum ContentType {
		VOD, PACK, FACK, UNKNOWN
	}

	@com.google.gson.annotations.SerializedName("id")
	protected String id;

	@com.google.gson.annotations.SerializedName("title")
	protected String title;

	@com.google.gson.annotations.SerializedName("summary")
	protected String summary;

	@com.google.gson.annotations.SerializedName("order")
	protected int order = -1;

	@com.google.gson.annotations.SerializedName("duration")
	protected int duration = -1;

	@com.google.gson.annotations.SerializedName("moralityLevel")
	protected String moralityLevel;

	@com.google.gson.annotations.SerializedName("type")
	protected String type;

	@com.google.gson.annotations.SerializedName("diffusionDate")
	private String diffusionDate;

	@com.google.gson.annotations.SerializedName("endDiffusionDate")
	private String endDiffusionDate;

	@com.google.gson.annotations.SerializedName("images")
	protected List<Image> images;

	@Override
	public String toString() {
		return "";
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public int getDuration() {
		return duration;
	}

	public String getSummary() {
		return summary;
	}

	public int getOrder() {
		return order;
	}

	public List<Image> getImages() {
		return images;
	}

	/**
	 * Returns 1 when moralityLevel is null, empty or "tous publics" in any letter case, and 2 for
	 * any other text, so "Tous Publics" gives 1 while "-12" gives 2.
	 */
	public int getAgeRating() {
		int rating = 1;

		if(!TextUtils.isEmpty(moralityLevel)){
			if(!moralityLevel.toLowerCase().equalsIgnoreCase("tous publics")){
				rating = 2;
			}
		}
		return rating;
	}

	/**
	 * Parses diffusionDate with a pattern of year, then day, then month, then time with fractional
	 * seconds, in the default time zone, and returns epoch milliseconds; text that does not match
	 * throws ParseException.
	 */
	public long getDiffusionTime() throws ParseException {
		// yyyy-dd-MM HH:mm:ss.S
		SimpleDateFormat df = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss.S");
		Date date = df.parse(this.diffusionDate);
		return date.getTime();
	}

	/**
	 * Same parsing as getDiffusionTime, applied to endDiffusionDate.
	 */
	public long getEndDiffusionTime() throws ParseException {
		// yyyy-dd-MM HH:mm:ss.S
		SimpleDateFormat df = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss.S");
		Date date = df.parse(this.endDiffusionDate);
		return date.getTime();
	}

	/**
	 * Compares the trimmed type without regard to case: "vod", "pack" and "fake" give VOD, PACK
	 * and FACK, and anything else gives UNKNOWN. A null type throws NullPointerException at trim.
	 */
	public ContentType getContentType() {
		ContentType type;
		if(this.type.trim().toLowerCase().equalsIgnoreCase("vod")){
			type = ContentType.VOD;
		} else if(this.type.trim().toLowerCase().equalsIgnoreCase("pack")){
			type = ContentType.PACK;
		} else if(this.type.trim().toLowerCase().equalsIgnoreCase("fake")){
			type = ContentType.FACK;
		} else {
			type = ContentType.UNKNOWN;
		}
		return type;
	}

	public String getType() {
		return type;
	}

	/**
	 * The id joins the parent id and the source id with an underscore, so parent "p1" and media
	 * "42" give "p1_42". Title, dates, order and the same images list object carry over; summary,
	 * moralityLevel and duration do not, so the copy has duration -1 and age rating 1.
	 */
	public static Media createFakeCopy(String parentId, Media media) {
		Media res = new Media();
		res.id = parentId+"_"+media.id;
		res.type = "FAKE";
		res.title = media.title;
		res.diffusionDate = media.diffusionDate;
		res.endDiffusionDate = media.endDiffusionDate;
		res.images = media.images;
		res.order = media.order;
		return res;
	}
}
