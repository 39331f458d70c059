/*
 * Wraps a message parsed from a PDU by android.telephony.SmsMessage, the counterpart of
 * GsmSmsMessage with the same getters. Instances come only from fromPdu, and every getter
 * delegates directly to the parsed message.
 */
package com.welvelia.android.device.sms;

import android.telephony.SmsMessage;

public class TelephonySmsMessage {

	private final SmsMessage smsMessage;
	
	private TelephonySmsMessage(SmsMessage smsMessage) {
		this.smsMessage = smsMessage;
	}
	
	public static TelephonySmsMessage fromPdu(byte[] pdu) {
		SmsMessage msg = SmsMessage.createFromPdu(pdu);
		return new TelephonySmsMessage(msg);
	}
	
	public String getDisplayOriginatingAddress() {
		return smsMessage.getDisplayOriginatingAddress();
	}
	
	public String getDisplayMessageBody() {
		return smsMessage.getDisplayMessageBody();
	}
	
	public String getOriginatingAddress() {
		return smsMessage.getOriginatingAddress();
	}
	
	public String getMessageBody() {
		return smsMessage.getMessageBody();
	}
	
	public byte[] getUserData() {
		return smsMessage.getUserData();
	}
		
}
