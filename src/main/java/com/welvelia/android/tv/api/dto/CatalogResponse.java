/*
 * Gson response body that adds the list of catalogs, read from the JSON "data" array, to the
 * inherited status fields; the list is null when "data" is absent.
 */
package com.welvelia.android.tv.api.dto;

import com.welvelia.android.tv.api.tv.response.StatusResponse;

import java.util.List;

public class CatalogResponse extends StatusResponse {

	@com.google.gson.annotations.SerializedName("data")
	private List<Catalog> catalogs;

	@Override
	public String toString() {
		return "";
	}

	public List<Catalog> getCatalogs() {
		return catalogs;
	}

}
