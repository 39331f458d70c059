/*
 * Holds values describing the box (token, software and hardware versions, addresses and IDs) in
 * public fields that callers fill in directly. stbToken starts as unknown, and every other field
 * stays null until set.
 */
package com.welvelia.android.tv.remote.ncbox;

import com.welvelia.android.tv.model.remote.RcKey;

public class NcBoxInfos extends RcKey {
	public String stbToken = "unknown";
	public String uiVersion;
	public String mwVersion;
	public String hwVersion;
	public String gwVersion;
	public String macVod;
	public String ipVod;
	public String ipGw;
	public String smartCardId;
	public String networkId;
	public String remoteControlVersion;
	public String universeId;

	public NcBoxInfos() {}

	@Override
	public String toString() {
		// Joins the fields as name=value pairs separated by slashes and prints null for unset
		// fields, e.g. a fresh object begins with stbToken=unknown/uiVersion=null.
		String result = "NcBoxInfos : stbToken=" + stbToken;
		result += "/uiVersion="             + uiVersion;
		result += "/mwVersion="             + mwVersion;
		result += "/hwVersion="             + hwVersion;
		result += "/gwVersion="             + gwVersion;
		result += "/macVOD="                + macVod;
		result += "/ipVOD="                 + ipVod;
		result += "/ipGW="                  + ipGw;
		result += "/smartCardID="           + smartCardId;
		result += "/networkId="             + networkId;
		result += "/remoteControlVersion="  + remoteControlVersion;
		result += "/universeId="            + universeId;
		return result;
	}
}
