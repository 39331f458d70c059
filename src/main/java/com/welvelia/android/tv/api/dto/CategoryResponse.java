/*
 * Gson response body that adds the list of categories, read from the JSON "data" array, to the
 * status fields inherited from StatusResponse; the list is null when "data" is missing.
 */
package com.welvelia.android.tv.api.dto;

import com.welvelia.android.tv.api.tv.response.StatusResponse;

import java.util.List;

public class CategoryResponse extends StatusResponse {
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CategoryResponse.class);

	@com.google.gson.annotations.SerializedName("data")
	private List<Category> categories;

	@Override
	public String toString() {
		return "";
	}

	public List<Category> getCategories() {
		return categories;
	}

}
