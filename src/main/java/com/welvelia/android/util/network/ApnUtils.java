/*
 * Holds the telephony carrier content URIs, a column list for carrier rows, two preset APN
 * configurations and two ways of reading the mobile network's extra information.
 * getNetworkExtraInfo never throws and returns null on any failure. getMobileExtraInfo goes
 * through NetworkHelper's waiting lookup and can throw NetworkException.
 */
package com.welvelia.android.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApnUtils {

	private static final Logger logger = LoggerFactory
			.getLogger(ApnUtils.class);

	private static final Uri carriersUri = Uri
			.parse("content://telephony/carriers");

	private static final Uri preferredApnUri = Uri
			.parse("content://telephony/carriers/preferapn");

	/**
	 * Sixteen columns in the same order as the ApnConfig constructor parameters, so a row read
	 * with this projection maps onto them position by position.
	 */
	private static final String[] carrierProjection = { "_id", "name", "apn",
			"proxy", "port", "mmsproxy", "mmsport", "server", "user",
			"password", "mmsc", "mcc", "mnc", "numeric", "type", "current" };

	/**
	 * The two presets differ only in name and apn, and numeric joins mcc and mnc: "208" + "10" =
	 * "20810".
	 */
	public static final ApnConfig fullInternetApn = new ApnConfig("121",
			"Full Internet", "sl2sfr", null, null, null, null, "", "", "", "",
			"208", "10", "20810", "default", "1");

	public static final ApnConfig apnTestApn = new ApnConfig("121",
			"APN Test", "apntest", null, null, null, null, "", "", "", "",
			"208", "10", "20810", "default", "1");

	
	/**
	 * Méthode pour retrouver l'information complémentaire de l'interface mobile.
	 */
	public static String getNetworkExtraInfo(Context aContext) {
		String retour = null;
		try {
			if (aContext != null) {
				ConnectivityManager connectivityManager = (ConnectivityManager) aContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					// Reads the mobile interface whether or not it is the active network, and any
					// exception along the way leaves the result null.
					NetworkInfo mobileInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (mobileInfo != null) {
						retour = mobileInfo.getExtraInfo();
					}
				}
			}
		} catch (Exception e) {
		}
		return retour;
	}

	public static String getMobileExtraInfo(Context aContext)
			throws NetworkException {
		// Needs a non-null context, because a null one fails on this line.
		ConnectivityManager connectivityManager = (ConnectivityManager) aContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		String retour = "";
		if (connectivityManager != null) {
			// This call may sleep up to nine seconds and throws NetworkException if no active
			// network appears. Afterwards the result is "" without a manager, null when the active
			// network is not mobile, and the mobile extra info otherwise.
			NetworkInfo info = NetworkHelper
					.getActiveNetworkInfo(connectivityManager);
			int type = info.getType();
			if (type == ConnectivityManager.TYPE_MOBILE) {
				retour = connectivityManager.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE).getExtraInfo();
			} else {
				retour = null;
			}
		}
		return retour;
	}

	/**
	 * Plain holder for one carrier row, whose sixteen fields are all final and package-visible.
	 */
	public static final class ApnConfig {

		final String id;

		final String name;

		final String apn;

		final String proxy;

		final String port;

		final String mmsProxy;

		final String mmsPort;

		final String server;

		final String user;

		final String password;

		final String mmsc;

		final String mcc;

		final String mnc;

		final String numeric;

		final String type;

		final String current;

		public ApnConfig(String id, String name, String apn, String proxy,
				String port, String mmsProxy, String mmsPort, String server,
				String user, String password, String mmsc, String mcc,
				String mnc, String numeric, String type, String current) {
			super();
			this.id = id;
			this.name = name;
			this.apn = apn;
			this.proxy = proxy;
			this.port = port;
			this.mmsProxy = mmsProxy;
			this.mmsPort = mmsPort;
			this.server = server;
			this.user = user;
			this.password = password;
			this.mmsc = mmsc;
			this.mcc = mcc;
			this.mnc = mnc;
			this.numeric = numeric;
			this.type = type;
			this.current = current;
		}

		 /**
		  * Joins every field as name=value pairs separated by " - ", and null fields print as
		  * "null".
		  */
		 @Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("id=").append(id);
			sb.append(" - name=").append(name);
			sb.append(" - apn=").append(apn);
			sb.append(" - proxy=").append(proxy);
			sb.append(" - port=").append(port);
			sb.append(" - mmsproxy=").append(mmsProxy);
			sb.append(" - mmsport=").append(mmsPort);
			sb.append(" - server=").append(server);
			sb.append(" - user=").append(user);
			sb.append(" - password=").append(password);
			sb.append(" - mmsc=").append(mmsc);
			sb.append(" - mcc=").append(mcc);
			sb.append(" - mnc=").append(mnc);
			sb.append(" - numeric=").append(numeric);
			sb.append(" - type=").append(type);
			sb.append(" - current=").append(current);

			return sb.toString();
		}
	}
}
