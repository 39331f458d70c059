/*
 * Chooses between the telephony SMS sender and the older gsm sender by SDK level, which is read
 * once at class load, and routes sendMessage to the chosen one. create is the only way to build an
 * instance. It sets only the field that matches the flag sendMessage later tests, so the other
 * field is never read.
 */
package com.welvelia.android.device.sms;

import android.app.PendingIntent;

import com.welvelia.android.core.AndroidVersion;

public class SmsSenderFacade {
	
	public static final int apiLevel = AndroidVersion.getSdkVersion();
	public static final boolean atLeastApi4 = (apiLevel >= 4);
	
	private GsmSmsSender gsmSender;
	private TelephonySmsSender telephonySender;
	
	private SmsSenderFacade(GsmSmsSender gsm) {
		this.gsmSender = gsm;
	}
	
	private SmsSenderFacade(TelephonySmsSender telephony) {
		this.telephonySender = telephony;
	}
	
	

	public static SmsSenderFacade create() {
		return atLeastApi4 ? new SmsSenderFacade(TelephonySmsSender.createDefault())
				: new SmsSenderFacade(GsmSmsSender.createDefault());
	}
	
	public void sendMessage (String destinationAddress, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		if (atLeastApi4) {
			telephonySender.sendMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
		} else {
			gsmSender.sendMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
		}
		
	} 

}
