/*
 * Encrypts and decrypts strings with AES, turning a text key into a 16-byte key by repeating its
 * bytes and carrying ciphertext as uppercase hex. Encryption goes key padding, then AES, then hex
 * encoding; decryption reverses it with hex decoding, AES, then a new String. Both directions turn
 * text into bytes with the platform default charset, so both sides must share it.
 */
package com.welvelia.android.accounts.auth.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * An AES crypto helper
 */
@SuppressWarnings("UnusedDeclaration")
public class AesHelper {

    /**
     * A null key fails at getBytes, and an empty key makes padKey return null, which SecretKeySpec
     * rejects with an exception.
     */
    static String encrypt(String key, String data) throws Exception {
        return bytesToHex(aesEncrypt(padKey(key.getBytes()), data.getBytes()));
    }

    static String decrypt(String key, String cipher) throws Exception {
        return new String(aesDecrypt(padKey(key.getBytes()), hexToBytes(cipher)));
    }

    private static final int KEY_SIZE = 16;

    /**
     * Cycles the key bytes to fill exactly KEY_SIZE bytes: the 3-byte key "abc" becomes
     * "abcabcabcabcabca", and a key longer than 16 bytes keeps only its first 16.
     */
    private static byte[] padKey(byte[] key) throws Exception {
        if (key != null && key.length > 0) {
            int n = key.length;
            int nKey = KEY_SIZE;
            byte[] data = new byte[nKey];
            for (int i = 0; i < nKey; i++) {
                data[i] = key[i % n];
            }
            return data;
        }
        return null;
    }

    private static byte[] aesEncrypt(byte[] keyBytes, byte[] data) throws Exception {
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        // The bare "AES" name leaves mode and padding to the provider, so aesDecrypt must ask for
        // the same name to read this output back.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    private static byte[] aesDecrypt(byte[] keyBytes, byte[] cipher) throws Exception {
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher2 = Cipher.getInstance("AES");
        cipher2.init(Cipher.DECRYPT_MODE, key);
        return cipher2.doFinal(cipher);
    }

    ////////////////
    // HEX HELPERS
    ////////////////

    public static byte[] hexToBytes(String hexString) {
        // An odd-length string drops its last character, so "A1F" gives the single byte 0xA1. A
        // non-hex pair throws NumberFormatException, and "FF" parses to 255, which byteValue turns
        // into -1.
        if (hexString == null || hexString.length() <= 0) {
            return null;
        }
        byte[] byteStream = new byte[hexString.length() / 2];
        for (int i = 0; i < byteStream.length; i++) {
            byteStream[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return byteStream;
    }

    public static String bytesToHex(byte[] buf) {
        // Null input yields an empty string, not null.
        if (buf == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // The mask after the shift drops sign extension: byte -1 shifted right by 4 is still -1,
        // and masking gives 15, so it prints "FF".
        sb.append("0123456789ABCDEF".charAt((b >> 4) & 0x0F)).append("0123456789ABCDEF".charAt(b & 0x0F));
    }
}
