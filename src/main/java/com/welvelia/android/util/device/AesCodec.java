/*
 * Converts strings to and from AES ciphertext written as uppercase hex, deriving a 16-byte key
 * from any non-empty seed string. encryptToHex and decryptFromHex run the same pipeline in
 * opposite directions: the seed bytes go through padKey, the payload goes through a Cipher call,
 * and hex conversion sits on the outer edge. No state is kept, so every call builds a fresh key
 * and Cipher. encryptCbc is a separate entry point that uses the caller's string bytes directly as
 * the key and returns raw bytes rather than hex.
 */
package com.welvelia.android.util.device;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesCodec {

    public static final Logger LOG = LoggerFactory.getLogger(AesCodec.class);


    /**
     * Encrypts the platform-default bytes of valueToEncrypt under the padded seed and returns two
     * hex characters per ciphertext byte; decryptFromHex reverses this only when given the same
     * seed.
     */
    static String encryptToHex(final String seedStr, final String valueToEncrypt) throws Exception {
        final byte[] raw;
        final byte[] enc;
        final String result;

        raw = padKey(seedStr.getBytes());
        enc = aesEncrypt(raw, valueToEncrypt.getBytes());

        result = bytesToHex(enc);

        return result;
    }

    /**
     * Parses the hex back to bytes, decrypts under the padded seed and rebuilds the string with
     * the platform default charset; malformed hex or a non-matching seed surfaces as an exception
     * from the parse or from doFinal.
     */
    static String decryptFromHex(final String seedStr, final String valueToDecrypt) throws Exception {
        final byte[] raw;
        final byte[] enc;
        final byte[] dec;
        final String result;

        raw = padKey(seedStr.getBytes());
        dec = hexToBytes(valueToDecrypt);
        enc = aesDecrypt(raw, dec);

        result = new String(enc);

        return result;
    }

    /**
     * Repeats the key cyclically to exactly 16 bytes, an AES-128 key size: a 5-byte key k0..k4
     * yields k0..k4 three times then k0, and a 20-byte key keeps only its first 16. A null or
     * empty key returns null, which makes the SecretKeySpec constructor in the callers throw.
     */
    private static byte[] padKey(final byte[] key) throws Exception {
        final int keyLength;
        byte[] paddedKey;

        if (key != null && key.length > 0) {
            keyLength = key.length;
            paddedKey = new byte[16];

            for (int i = 0; i < 16; i++) {
                paddedKey[i] = key[i % keyLength];
            }
        } else {
            paddedKey = null;
        }

        return paddedKey;
    }

    /**
     * Uses the provider's default transformation for plain "AES"; aesDecrypt asks for the same
     * transformation, which the round trip through decryptFromHex depends on.
     */
    private static byte[] aesEncrypt(final byte[] raw, final byte[] valueToEncrypt)
            throws Exception {
        final SecretKeySpec skeySpec;
        final Cipher cipher;
        final byte[] encrypted;

        skeySpec = new SecretKeySpec(raw, "AES");
        cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        encrypted = cipher.doFinal(valueToEncrypt);

        return encrypted;
    }

    private static byte[] aesDecrypt(final byte[] raw, final byte[] encrypted) throws Exception {
        final SecretKeySpec skeySpec;
        final Cipher cipher;
        final byte[] decrypted;

        skeySpec = new SecretKeySpec(raw, "AES");
        cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        decrypted = cipher.doFinal(encrypted);

        return decrypted;
    }

    /**
     * Reads two characters at a time as a base-16 value, so "0AFF" gives {0x0A, (byte)0xFF}, with
     * 255 wrapping to -1 on the cast. An odd trailing character is ignored because the length is
     * halved with integer division. Null or empty input returns null.
     */
    public static byte[] hexToBytes(final String hexaString) {
        final byte[] retour;

        if (hexaString != null && hexaString.length() > 0) {
            retour = new byte[hexaString.length() / 2];
            for (int i = 0; i < retour.length; i++) {
                int index = i * 2;
                int j = Integer.valueOf(hexaString.substring(index, index + 2), 16);
                retour[i] = (byte) j;
            }
        } else {
            retour = null;
        }

        return retour;
    }

    /**
     * Null input gives an empty string, not null.
     */
    public static String bytesToHex(final byte[] buffer) {
        StringBuffer result;
        int i;

        if (buffer == null) {
            result = new StringBuffer();
        } else {
            result = new StringBuffer(2 * buffer.length);
            for (i = 0; i < buffer.length; i++) {
                appendHex(result, buffer[i]);
            }
        }

        return result.toString();
    }

    private static final String HEX = "0123456789ABCDEF";

    /**
     * Masking each nibble with 0x0f keeps the sign extension of a negative byte out of the index,
     * so (byte)0xA3 becomes "A3" rather than failing on a negative charAt.
     */
    private static void appendHex(final StringBuffer sb, final byte b) {
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * The key is keystr's bytes without padKey, so their length must be a valid AES key size (16,
     * 24 or 32 bytes) or init throws.
     */
    public static byte[] encryptCbc(final String keystr, final byte[] donnees) throws Exception {
        final SecretKeySpec skeySpec;
        final Cipher cipher;

        skeySpec = new SecretKeySpec(keystr.getBytes(), "AES");
        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // IV de 16 octets nuls
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes()));
        return cipher.doFinal(donnees);
    }
}
