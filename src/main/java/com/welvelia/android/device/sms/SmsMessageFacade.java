/*
 * Parses an incoming SMS PDU with the telephony API on level 4 and above, and with the older gsm
 * API below it. It then exposes the same getters over whichever wrapper it built. The level is
 * read once at class load, so fromPdu and every getter branch on the same flag. As a result
 * exactly one of the two wrapper fields is set, and the getters only read that one.
 */
package com.welvelia.android.device.sms;

import com.welvelia.android.core.AndroidVersion;

public class SmsMessageFacade {
	
	public static final int apiLevel = AndroidVersion.getSdkVersion();
	public static final boolean atLeastApi4 = (apiLevel >= 4);
	
	private GsmSmsMessage gsmMessage;
	private TelephonySmsMessage telephonyMessage;
	
	private SmsMessageFacade(GsmSmsMessage gsm) {
		this.gsmMessage = gsm;
	}
	
	private SmsMessageFacade(TelephonySmsMessage telephony) {
		this.telephonyMessage = telephony;
	}
	
	public static SmsMessageFacade fromPdu(byte[] pdu) {
		return atLeastApi4 ? new SmsMessageFacade(TelephonySmsMessage.fromPdu(pdu))
				: new SmsMessageFacade(GsmSmsMessage.fromPdu(pdu));
	}
	
	public String getDisplayOriginatingAddress() {
		return atLeastApi4 ? telephonyMessage.getDisplayOriginatingAddress() : gsmMessage.getDisplayOriginatingAddress();
	}
	
	public String getDisplayMessageBody() {
		return atLeastApi4 ? telephonyMessage.getDisplayMessageBody() : gsmMessage.getDisplayMessageBody();
	}
	
	public String getOriginatingAddress() {
		return atLeastApi4 ? telephonyMessage.getOriginatingAddress() : gsmMessage.getOriginatingAddress();
	}
	
	public String getMessageBody() {
		return atLeastApi4 ? telephonyMessage.getMessageBody() : gsmMessage.getMessageBody();
	}
	
	public byte[] getUserData() {
		return atLeastApi4 ? telephonyMessage.getUserData() : gsmMessage.getUserData();
	}

}
