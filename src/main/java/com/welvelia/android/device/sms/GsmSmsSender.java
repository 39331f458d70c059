/*
 * Sends text messages through the default SmsManager of the older android.telephony.gsm package.
 * createDefault obtains that manager once and the object holds it for its whole life. sendMessage
 * passes every argument through unchanged.
 */
package com.welvelia.android.device.sms;

import android.app.PendingIntent;
import android.telephony.gsm.SmsManager;

public class GsmSmsSender {

	private final SmsManager smsManager;
	
	private GsmSmsSender(SmsManager smsManager) {
		this.smsManager = smsManager;
	}
	
	public static GsmSmsSender createDefault() {
		return new GsmSmsSender(SmsManager.getDefault());
	}
	
	public void sendMessage (String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		smsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
	}
}
