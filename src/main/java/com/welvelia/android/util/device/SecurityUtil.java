/*
 * Decrypts a hex string from AesCodec under a fixed seed, returning null for null input and an
 * empty string for empty input; decoding or cipher failures propagate as exceptions.
 */
package com.welvelia.android.util.device;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityUtil.class);

    private final Context context = null;

    protected static String decrypt(final String valueToDecrypt) throws Exception {
        if (valueToDecrypt == null) {
            return null;
        } else if (valueToDecrypt.length() <= 0) {
            return "";
        } else {
            return AesCodec.decryptFromHex("SecurityManager", valueToDecrypt);
        }

    }

}
