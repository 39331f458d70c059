/*
 * ResourceInfo subtype that inherits everything and declares nothing of its own.
 */
package com.welvelia.android.upnp.service.model.info;

public class IconInfo extends ResourceInfo {

	private static final long serialVersionUID = 1L;

	public IconInfo() {
	}
}
