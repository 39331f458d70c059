/*
 * Holds one named style: an id fixed at construction and a map from attribute name to value, where
 * setting a name again replaces its value; getStylingAttributeList returns the live map, not a
 * copy.
 */
package dorsafen.nmp.sdk.caption;

import java.util.HashMap;

import dorsafen.nmp.sdk.NMPLog;

public class SMPTEStyling {

	private final static String TAG = "SMPTEStyling";

	private String stylingId = "";

	private HashMap<String, String> stylingAttributeList = new HashMap<String, String>();

	SMPTEStyling(String id) {
		stylingId = id;
	}

	public void setStylingAttribute(String name, String value) {

		NMPLog.i(TAG, "name=" + name + " value=" + value);

		stylingAttributeList.put(name, value);
	}

	public HashMap<String, String> getStylingAttributeList() {
		return stylingAttributeList;
	}

    public String getStylingId() {
		return stylingId;
	}
}
