package com.welvelia.android.theme.config.model;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

/**
 * One app entry from the theme configuration; every field stays null when its key is absent.
 */
public class ThemeApp {

	/** App name */
	@a_2
	@c_2(a = "app_name")
	protected String name;

	/** App order (relative to others) */
	@a_2
	@c_2(a = "order")
	protected Integer order;

	/** App description */
	@a_2
	@c_2(a = "description")
	protected String description;

	/** App icon url */
	@a_2
	@c_2(a = "app_icon_url")
	protected String iconUrl;

	/** App package name */
	@a_2
	@c_2(a = "package_name")
	protected String packageName;

	public String getName() {
		return name;
	}

	/**
	 * Returns the boxed value, so a missing order reaches the caller as null rather than 0.
	 */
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
