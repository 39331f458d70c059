/*
 * Wraps a message parsed from a PDU by the older android.telephony.gsm SmsMessage class. The
 * private constructor makes fromPdu the only way to create one, and each getter passes straight
 * through to the parsed message.
 */
package com.welvelia.android.device.sms;

import android.telephony.gsm.SmsMessage;

public class GsmSmsMessage {

	private final SmsMessage smsMessage;
	
	private GsmSmsMessage(SmsMessage smsMessage) {
		this.smsMessage = smsMessage;
	}
	
	public static GsmSmsMessage fromPdu(byte[] pdu) {
		SmsMessage msg = SmsMessage.createFromPdu(pdu);
		return new GsmSmsMessage(msg);
	}
	
	public String getDisplayOriginatingAddress() {
		return smsMessage.getDisplayOriginatingAddress();
	}
	
	public String getOriginatingAddress() {
		return smsMessage.getOriginatingAddress();
	}
	
	public String getDisplayMessageBody() {
		return smsMessage.getDisplayMessageBody();
	}
	
	public String getMessageBody() {
		return smsMessage.getMessageBody();
	}
	
	public byte[] getUserData() {
		return smsMessage.getUserData();
	}
	
}
