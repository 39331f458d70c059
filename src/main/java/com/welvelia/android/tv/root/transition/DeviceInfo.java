/*
 * Holds a device's name and address as public, mutable fields.
 */
package com.welvelia.android.tv.root.transition;

	public class DeviceInfo {

		public String name, address;
		
		public DeviceInfo(String name, String address) {
			this.name = name;
			this.address = address;
		}
	}
