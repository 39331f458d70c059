package com.welvelia.android.theme.config.model;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Mobile and tablet image lists.
 */
public class ThemeImageSet {

	/** Theme mobile images */
	@a_2
	@c_2(a = "mobile")
	private List<ThemeImage> mobile = new ArrayList<>();

	/** Theme tablet images */
	@a_2
	@c_2(a = "tablet")
	private List<ThemeImage> tablet = new ArrayList<>();

	/**
	 * Both lists start empty, so an absent key yields an empty list rather than null.
	 */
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
