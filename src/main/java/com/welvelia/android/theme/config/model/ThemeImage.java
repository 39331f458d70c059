/*
 * Describes one theme image read by Gson: its URL, its order and a type string that getLayer turns
 * into a layer index.
 */
package com.welvelia.android.theme.config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ThemeImage {

	/** Image (url) */
	@Expose
	@SerializedName("image")
	private String image;

	/** Image order */
	@Expose
	@SerializedName("order")
	private Integer order;

	/** Image type (foreground, background) */
	@Expose
	@SerializedName("type")
	private String type;

	public String getImage() {
		return image;
	}

	public int getOrder() {
		return order;
	}

	public int getLayer() {
		// Background and any unknown or missing type give layer 0, and foreground gives 1, so
		// "overlay" or null lands on 0.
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
