package com.welvelia.android.tv.api.dto;

import java.util.List;

/**
 * Media plus the fields that only a detail response carries.
 */
public class MediaDetail extends Media{

	@com.google.a.a.c_2(a = "longSummary")
	private String longSummary;

	@com.google.a.a.c_2(a = "spectatorRating")
	private int spectatorRating;

	@com.google.a.a.c_2(a = "studio")
	private String studio;

	/**
	 * Child media bound from the detail's own "items" field.
	 */
	@com.google.a.a.c_2(a = "items")
	private List<Media> items;

	@Override
	public String toString() {
		return "";
	}

	public String getLongSummary() {
		return longSummary;
	}

	public int getSpectatorRating() {
		return spectatorRating;
	}

	public String getStudio() {
		return studio;
	}

	public List<Media> getItems() {
		return items;
	}
}
