package com.welvelia.android.accounts.auth.crypto;

import com.welvelia.android.util.device.SecurityUtil;

/**
 * Lookup of encrypted strings and AES string helpers
 */

@SuppressWarnings("UnusedDeclaration")
public class SecretStrings extends SecurityUtil {

    public static String lookup(String key) {
        try {
            switch (key.hashCode()) {
                case 2611896: return decrypt("C1CABDF4DB3B34CEEC190C8A217226EE65B6CE905A6CAA637D2CCA722C1CB4D0DF278D8FDC94F20B59311D21ABEED60B09C365DD349CDFEB7A7F4584E148AC49");
                case 2611764: return decrypt("C1CABDF4DB3B34CEEC190C8A217226EE2B340A8D4ACB3F9D04426FE2DCE308340A4D13B22748DC3E8E0043C57A78ABF93E2B9AE037CDBB37B9358FFD3039C519985F0FA70E81E973A1CBE6B8AA487740");
                case 65154: return decrypt("C1CABDF4DB3B34CEEC190C8A217226EE3754BA506829B35AB6FDCA6F9E18614A94CB761C2CB2E2EE12BEB0C77C3649B19D3AF97EECB921C5BB418068529C7F175B447CB17D2DB347EA84D75930C31C5B");
                case 2611213: return decrypt("C1CABDF4DB3B34CEEC190C8A217226EE2F4A7B4E20E415F45A3E34D400E12E968A3931519BBCEEE9E9E399A3126A1503A7AF2A043D01B24E4E6BDE16D67680A6");
                case 81451:   return decrypt("D54EB53B2EBF8182DEBAB3E4B006E8AE");
                case 81455:   return decrypt("1993C8F3D3706D30225AF2367740BA1E");
                case 2448180: return decrypt("7F39399F15F3164AB5C7BF12107914A4BE27F053B00AA96F3CCB9A5B49DE4496");
                case 2448290: return decrypt("7E03BAFF0EA6B5F599E37FC3F44F7977");
                case 81460:   return decrypt("C1CABDF4DB3B34CEEC190C8A217226EE2F4A7B4E20E415F45A3E34D400E12E968A3931519BBCEEE9E9E399A3126A15035C50E0EBDC884A763B1963E3D5E8F6AA60E44F13D215A80BD232144F914DE661");
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Encrypts a blob of data with AES using a given secret key
     *
     * @param key    the key used for encryption
     * @param source the clear data
     * @return null if the source is null,
     *         an empty String if the source blob is empty,
     *         the source unchanged if encryption fails,
     *         the encrypted data as an hex String otherwise
     */
    public static String encrypt(String key, String source) {
        try {
            return source == null ? null : source.length() > 0 ? AesHelper.encrypt(key, source) : "";
        } catch (Exception e) {
            return source;
        }
    }

    /**
     * Decrypts an AES encrypted blob of data with a given key
     *
     * @param key    the secret key used for encryption
     * @param cipher the encrypted data as an Hex String
     * @return null if the cipher is null,
     *         an empty String if the source blob is empty,
     *         the cipher unchanged if decryption fails,
     *         the clear data as a String otherwise
     */
    public static String decrypt(String key, String cipher) {
        try {
            return cipher == null ? null : cipher.length() > 0 ? AesHelper.decrypt(key, cipher) : "";
        } catch (Exception e) {
            return cipher;
        }
    }
}
