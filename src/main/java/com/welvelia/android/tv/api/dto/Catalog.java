/*
 * Plain data holder that Gson fills from one catalog entry of the API's JSON, with each field
 * bound to the key named in its SerializedName annotation. It has getters but no setters, so its
 * values stay as parsed.
 */
package com.welvelia.android.tv.api.dto;

public class Catalog {
	/**
	 * catalogId stays -1 when the JSON has no such key. Gson creates the object through the
	 * implicit no-argument constructor, which runs this initialiser before the fields are filled.
	 */
	@com.google.gson.annotations.SerializedName("catalogId")
	private int catalogId = -1;

	@com.google.gson.annotations.SerializedName("title")
	private String title;

	@com.google.gson.annotations.SerializedName("display")
	private boolean display;

	@com.google.gson.annotations.SerializedName("hasAccess")
	private boolean hasAccess;

	@com.google.gson.annotations.SerializedName("image")
	private String image;

	@com.google.gson.annotations.SerializedName("diffusionRights")
	private String diffusionRights;

	@com.google.gson.annotations.SerializedName("remote")
	private String remote;

	@com.google.gson.annotations.SerializedName("mentionsLegales")
	private String mentionsLegales;

	/**
	 * Unlike catalogId, order has no initialiser, so it reads 0 when the key is absent.
	 */
	@com.google.gson.annotations.SerializedName("order")
	private int order;

	@Override
	public String toString() {
		return "";
	}

	public int getCatalogId() {
		return catalogId;
	}

	public String getTitle() {
		return title;
	}

	public boolean isDisplay() {
		return display;
	}

	public boolean hasAccess() {
		return hasAccess;
	}

	public String getImage() {
		return image;
	}

	public String getDiffusionRights() {
		return diffusionRights;
	}

	public String getRemote() {
		return remote;
	}

	public String getMentionsLegales() {
		return mentionsLegales;
	}

	public int getOrder() {
		return order;
	}

}
