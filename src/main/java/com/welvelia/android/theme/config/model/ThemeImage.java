package com.welvelia.android.theme.config.model;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

/**
 * One layered theme image.
 */
public class ThemeImage {

	/** Image (url) */
	@a_2
	@c_2(a = "image")
	private String image;

	/** Image order */
	@a_2
	@c_2(a = "order")
	private Integer order;

	/** Image type (foreground, background) */
	@a_2
	@c_2(a = "type")
	private String type;

	public String getImage() {
		return image;
	}

	/**
	 * The order must be present: unboxing a missing value throws NullPointerException.
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * "background" gives 0 and "foreground" gives 1; a null or unknown type also falls back to
	 * layer 0.
	 */
	public int getLayer() {
		int layer = 0;
		if (type != null) {
			switch (type) {
				case "background":
					layer = 0;
					break;
				case "foreground":
					layer = 1;
					break;
			}
		}
		return layer;
	}

	@Override
	public String toString() {
		return "";
	}
}
