/*
 * Returns a value kept encrypted in a constant, decrypted with the inherited decrypt, only for a
 * key whose hashCode equals one fixed number.
 */
package com.welvelia.android.tv.remote.connection2;

import com.welvelia.android.util.device.SecurityUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenLookup extends SecurityUtil {
	private static final Logger logger = LoggerFactory.getLogger(TokenLookup.class);
	
	private static String tagTvToken = "B963282DD2A8E233F53E1B9C04A73A40C50880E36F49E9648A2D24316A72562F5479087AF5F596C4F16D5F9372E29213795A2E9AF5F6A08858742EC97C62DC5B";
	
	/**
	 * A mismatch, a null key or a decrypt failure returns null, since the catch swallows every
	 * exception.
	 */
	public static String lookupToken(String token) {
		try {
			// Only the hash of the expected key is compared
			switch (token.hashCode()) {
				case 66487: {
					return decrypt(tagTvToken);
				}
				default:
					break;
			}
		} catch (Exception e) {
		}
		return null; 
	}

}
