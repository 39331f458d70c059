/*
 * Builds GET URLs for the PVR web service by appending an endpoint path and query parameters to a
 * base URL given by the caller. Each method URL-encodes its text values (token, ids, title),
 * writes long and Integer values as plain decimal text, and ends with the device parameters from
 * deviceParams. deviceParams asks DeviceId for the model and a client id. The methods are
 * package-private static helpers with no shared state, so they can be called in any order.
 */
package com.welvelia.android.tv.pvr.impl.evo.urls;

import android.content.Context;

import com.welvelia.android.util.device.DeviceId;
import com.welvelia.android.util.device.DeviceIdException;

import java.net.URLEncoder;

public class UrlBuilder {
	
	static final String getStbListUrl(String baseUrl, String userToken, final Context pContext) {
		return baseUrl + "/public/1.0/getStbList.xml?" + "&token=" + URLEncoder.encode(userToken)
				+ deviceParams(pContext);
	}
	
	/**
	 * periodicity and daysFlag are optional. A null leaves out recurringPeriod or recurringDays
	 * entirely, so a one-off recording sends neither. Dates go in unchanged, e.g. startDate 1000
	 * gives beginDate=1000.
	 */
	static final String scheduleRecordUrl(String baseUrl, String userToken, String channelNatId, String title,
			long startDate, long endDate, Integer periodicity, Integer daysFlag, final Context pContext) {
		
		return baseUrl + "/public/1.0/scheduleRecord.xml?" + "&serviceType=" + "iptv"
				+ "&serviceId=" + URLEncoder.encode(channelNatId) + "&title="+URLEncoder.encode(title)
				+ "&beginDate="+startDate+ "&endDate="+endDate
				+ (periodicity!=null ? "&recurringPeriod="+periodicity : "")
				+ (daysFlag!=null ? "&recurringDays="+daysFlag : "")
				+ "&getScheduledRecordList=" + "1" + "&token=" + URLEncoder.encode(userToken)
				+ deviceParams(pContext);
	}

	/**
	 * Sends getScheduledRecordList=0, whereas scheduleRecordUrl sends 1 for the same parameter.
	 */
	static final String deleteScheduledRecordUrl(String baseUrl, String userToken, String scheduledRecordId,
			final Context pContext) {
		return baseUrl + "/public/1.0/deleteScheduledRecord.xml?" + "&scheduledRecordId=" + URLEncoder.encode(scheduledRecordId) 
				+ "&getScheduledRecordList=" + "0" + "&token=" + URLEncoder.encode(userToken)
				+ deviceParams(pContext);
	}

	static final String getScheduledRecordsUrl(String baseUrl, String userToken, final Context pContext) {
		return baseUrl + "/public/1.0/getScheduledRecords.xml?" + "&force=0" 
				+ "&token=" + URLEncoder.encode(userToken)
				+ deviceParams(pContext);
	}

	static final String getRecordsUrl(String baseUrl, String userToken, final Context pContext) {
		return baseUrl + "/public/1.0/getRecords.xml?" + "&force=0" + "&token=" + URLEncoder.encode(userToken)
				+ deviceParams(pContext);
	}
	
	static final String deleteRecordUrl(String baseUrl, String userToken, String recordId,
			final Context pContext) {
		return baseUrl + "/public/1.0/deleteRecord.xml?" + "&recordId=" + URLEncoder.encode(recordId)
				+ "&token=" + URLEncoder.encode(userToken)
				+ deviceParams(pContext);
	}

	/**
	 * force adds force=1 only when true. False omits the parameter rather than sending 0.
	 */
	static final String openSessionUrl(String baseUrl, String userToken, String recordId, boolean force,
			final Context pContext) {
		return baseUrl + "/public/1.0/openSession.xml?" + "&id=" + URLEncoder.encode(recordId)
				+ (force ? "&force=1" : "")
				+ "&token=" + URLEncoder.encode(userToken)
				+ deviceParams(pContext);
	}
	
	/**
	 * If the retried lookup also fails, id keeps its empty initial value and clientId is still
	 * appended. URL building therefore never fails on a device-id error.
	 */
	private static final String deviceParams(final Context pContext) {
		final String model = DeviceId.getModel();
		String id = "";
		try {
			id = DeviceId.getDeviceId(pContext);
		} catch (final DeviceIdException e) {
			// Reset the stored ids and try once more
			DeviceId.clearIds(pContext);
			try {
				id = DeviceId.getDeviceId(pContext);
			} catch (final DeviceIdException ne) {
			}
		}
		return "&deviceId=" + URLEncoder.encode(model) + "&clientId=" + URLEncoder.encode(id);
	}

}
