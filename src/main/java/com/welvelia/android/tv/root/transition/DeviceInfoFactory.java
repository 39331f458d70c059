/*
 * Builds a DeviceInfo from the first property of a UPnP variable. When the property list is empty,
 * both name and address stay null.
 */
package com.welvelia.android.tv.root.transition;

import android.text.TextUtils;

import com.welvelia.android.upnp.service.model.ServiceProperty;
import com.welvelia.android.upnp.service.model.variable.VariableBase;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfoFactory {

	private static final Logger LOG = LoggerFactory.getLogger(DeviceInfoFactory.class);

	public static DeviceInfo create(VariableBase entry) {
		String name = null, address = null;

		final List<ServiceProperty> items = entry.getProperties();
		
		if (items.size() > 0) {
			// Name from the first property, address from the third ':' separated part of its value
			final ServiceProperty item;
			item = items.get(0);
			
			name = item.getName();
			final String[] split = TextUtils.split(item.getValue(), ":");
			// The property value must have at least three colon-separated parts; for example,
			// "a:b:c:d" gives address "c". A value with fewer parts throws
			// ArrayIndexOutOfBoundsException.
			address = split[2];
		}
		
		return new DeviceInfo(name, address);
	}
}
