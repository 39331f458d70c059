/*
 * Turns param pairs into a key-to-value map; a repeated key keeps the last value, and null input
 * leaves getMap returning null.
 */
package com.welvelia.android.sea.config.model;

import java.util.HashMap;
import java.util.List;

public class ParamMap {
	
	public static class ParamHashMap extends HashMap<String, String> {
		private static final long serialVersionUID = 1L;
	}
	
	private ParamHashMap map;

	public ParamHashMap getMap() {
		return map;
	}
	
	public ParamMap(List<ConfigData.Param> params) {
		if (params != null) {
			this.map = new ParamHashMap();
			for (ConfigData.Param param : params) {
				map.put(param.key, param.value);
			}
		}
	}
}
