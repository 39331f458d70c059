/*
 * Groups enums for error kinds, status codes, remote events and scan types; name() returns each
 * constant exactly as spelled, lower case included.
 */
package com.welvelia.android.tv.remote.connection2;

public class RemoteEnums {
	public enum ErrorType{
		OTHER_ERROR, OTHER_NETWORK_ERROR
	}
	
	public enum StatusCode{
		low_wifi, command_failure, echo_timeout_failure, busy, 
		ok, netgem, notfound, noip, net_chg, nowifi, nok
	}
	
	public enum RemoteEvent{
		remote_disconnection, remote_connexion, remote_scan, remote_start_scan
	}
	
	public enum ScanType{
		ws_stb_remote_scan
	}
}
