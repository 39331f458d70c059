/*
 * Carries one app entry that Gson reads from keys such as app_name, order and package_name. Each
 * field stays null when its key is absent, and the getters return the fields unchanged, so callers
 * must handle null, including for the boxed order.
 */
package com.welvelia.android.theme.config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ThemeApp {

	/** App name */
	@Expose
	@SerializedName("app_name")
	protected String name;

	/** App order (relative to others) */
	@Expose
	@SerializedName("order")
	protected Integer order;

	/** App description */
	@Expose
	@SerializedName("description")
	protected String description;

	/** App icon url */
	@Expose
	@SerializedName("app_icon_url")
	protected String iconUrl;

	/** App package name */
	@Expose
	@SerializedName("package_name")
	protected String packageName;

	public String getName() {
		return name;
	}

	public Integer getOrder() {
		return order;
	}

	public String getDescription() {
		return description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	@Override
	public String toString() {
		return "";
	}
}
