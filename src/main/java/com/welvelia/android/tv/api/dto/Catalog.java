package com.welvelia.android.tv.api.dto;

public class Catalog {
	/**
	 * A new instance starts at -1, so -1 means the id was never set.
	 */
	@com.google.a.a.c_2(a = "catalogId")
	private int catalogId = -1;

	@com.google.a.a.c_2(a = "title")
	private String title;

	@com.google.a.a.c_2(a = "display")
	private boolean display;

	@com.google.a.a.c_2(a = "hasAccess")
	private boolean hasAccess;

	@com.google.a.a.c_2(a = "image")
	private String image;

	@com.google.a.a.c_2(a = "diffusionRights")
	private String diffusionRights;

	@com.google.a.a.c_2(a = "remote")
	private String remote;

	@com.google.a.a.c_2(a = "mentionsLegales")
	private String mentionsLegales;

	/**
	 * Starts at 0, unlike Category and Media, where order starts at -1.
	 */
	@com.google.a.a.c_2(a = "order")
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

	/**
	 * Named hasAccess rather than isHasAccess, so it does not follow the bean naming of isDisplay.
	 */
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
