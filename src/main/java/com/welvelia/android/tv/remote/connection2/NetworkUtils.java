/*
 * Network checks plus helpers that cut IPv4 addresses down to subnets and resolve host names.
 * Ethernet counts only when the ConnectionContext is in debug mode; otherwise reachability depends
 * on Wi-Fi.
 */
package com.welvelia.android.tv.remote.connection2;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.welvelia.android.tv.remote.connection.ConnectionContext;
import com.welvelia.android.tv.remote.discovery.HostScanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils {
	private static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);
	
	public static boolean isReachable(ConnectionContext context){
		return isWifiSubnetValid(context) || com.welvelia.android.util.network.NetworkUtils.isWifiConnected(context.getApplication());
	}
	
	/**
	 * The RSSI is bucketed into levels 0–9 and must be strictly above threshold, e.g. a threshold
	 * of 5 needs level 6 or more.
	 */
	public static boolean isReachableWithSignal(ConnectionContext context, int threshold){
		if(isWifiSubnetValid(context)){
			return true;
		} else {
			WifiManager manager = (WifiManager) context.getApplication().getSystemService(Context.WIFI_SERVICE);
	    	return WifiManager.calculateSignalLevel(manager.getConnectionInfo().getRssi(), 10) > threshold;
		}
	}
	
	private static boolean isWifiSubnetValid(ConnectionContext context){
		if(context.isDebugMode()){
			return com.welvelia.android.util.network.NetworkUtils.isEthernetConnected(context.getApplication());
		}
		return false;
	}
	
	public static String getSubnet(String ipAddress){
		String subnet = null;
		if(ipAddress != null){
			String[] sub = ipAddress.split("\\.");
			if(sub.length >= 4){
				subnet = sub[0] + "." + sub[1] + "." + sub[2];
			}
		}
		return subnet;
	}
	
	public static boolean isCachedHost(String ipAddress){
    	String subnet = getSubnet(ipAddress);
		return HostScanner.findLocalAddress(subnet) != null;
	}
	
	/**
	 * Returns null when the name can't be resolved; getByName may block while it performs a
	 * lookup.
	 */
	public static InetAddress resolveHost(String hostname){
		InetAddress address = null;
		try {
			address = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			//just ignore here
		}
		return address;
	}
}
