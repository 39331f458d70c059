/*
 * Gson response body holding one MediaDetail, read from the JSON "data" object, next to the
 * inherited status fields.
 */
package com.welvelia.android.tv.api.dto;

import com.welvelia.android.tv.api.tv.response.StatusResponse;

public class DetailResponse extends StatusResponse {

	@com.google.gson.annotations.SerializedName("data")
	private MediaDetail detail;

	@Override
	public String toString() {
		return "";
	}

	public MediaDetail getDetail() {
		return detail;
	}

}
