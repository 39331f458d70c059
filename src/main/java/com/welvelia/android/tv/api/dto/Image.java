/*
 * Gson holder for one image entry, whose only value is the "src" string.
 */
package com.welvelia.android.tv.api.dto;

public class Image {
	@com.google.gson.annotations.SerializedName("src")
	private String src;

	@Override
	public String toString() {
		return "";
	}

	public String getSrc() {
		return src;
	}

}
