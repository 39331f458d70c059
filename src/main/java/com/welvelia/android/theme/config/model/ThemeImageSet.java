/*
 * Groups theme images by device class, mobile and tablet, as Gson reads them from keys of those
 * names; either list stays empty when its key is absent.
 */
package com.welvelia.android.theme.config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ThemeImageSet {

	/** Theme mobile images */
	@Expose
	@SerializedName("mobile")
	private List<ThemeImage> mobile = new ArrayList<>();

	/** Theme tablet images */
	@Expose
	@SerializedName("tablet")
	private List<ThemeImage> tablet = new ArrayList<>();

	public List<ThemeImage> getMobile() {
		return mobile;
	}

	public List<ThemeImage> getTablet() {
		return tablet;
	}

	@Override
	public String toString() {
		return "";
	}
}
