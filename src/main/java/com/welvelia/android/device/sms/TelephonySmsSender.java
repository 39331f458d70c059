/*
 * Holds the default android.telephony SmsManager obtained in createDefault and passes sendMessage
 * arguments unchanged to its sendTextMessage. SmsSenderFacade uses it on level 4 and above, in
 * place of GsmSmsSender.
 */
package com.welvelia.android.device.sms;

import android.app.PendingIntent;
import android.telephony.SmsManager;

public class TelephonySmsSender {

	private final SmsManager smsManager;
	
	private TelephonySmsSender(SmsManager smsManager) {
		this.smsManager = smsManager;
	}
	
	public static TelephonySmsSender createDefault() {
		return new TelephonySmsSender(SmsManager.getDefault());
	}
	
	public void sendMessage (String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		smsManager.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
	}
}
