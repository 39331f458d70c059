/*
 * Full detail form of a Media, read by Gson from a detail response. It adds a long summary, a
 * spectator rating, a studio and a nested list of child Media entries to the inherited fields.
 */
package com.welvelia.android.tv.api.dto;

import java.util.List;

public class MediaDetail extends Media{

	@com.google.gson.annotations.SerializedName("longSummary")
	private String longSummary;

	@com.google.gson.annotations.SerializedName("spectatorRating")
	private int spectatorRating;

	@com.google.gson.annotations.SerializedName("studio")
	private String studio;

	@com.google.gson.annotations.SerializedName("items")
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
