/*
 * Builds time-stamped authentication tokens and encrypts e-mail addresses with AES. Each public
 * token method puts one fixed key/vector pair into a ContentValues under keyName and vectorName.
 * buildToken reads that pair back, forms "prefix|time" and passes it to encrypt. encrypt hashes
 * the key and vector strings with MD5, runs AES/CBC with PKCS7 padding and returns Base64 text
 * without line breaks. Encryption failures are swallowed, so callers get the unencrypted text
 * instead of an exception.
 */
package com.welvelia.android.tv.model.common.network;

import android.content.ContentValues;
import android.util.Base64;

import com.welvelia.android.tv.model.common.util.DateUtils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Chiffrement des données d'authentification
 * 
 */
public class CredentialEncryptor {

    /**
     * Logger
     */
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(CredentialEncryptor.class);

    /**
     * Instance
     */
    private static CredentialEncryptor instance;

    /**
     * Préfix utilisé par le chiffrement
     */
    private String prefix = "Android";
    /**
     * These are the ContentValues entry names that the three token builders write and buildToken
     * reads back, so the two sides must use the same names.
     */
    private String keyName = "key";
    private String vectorName = "vector";

    /**
     * Clé primaire
     */
    private static final String keyVal = "YOUR_PRIMARY_KEY";
    private static final String vectorVal = "YOUR_PRIMARY_VECTOR";

    /**
     * Clé secondaire
     */
    private static final String keyValSecondary = "YOUR_SECONDARY_KEY";
    private static final String vectorValSecondary = "YOUR_SECONDARY_VECTOR";

    /**
     * Importation des clés permettant le chiffrement
     * Clé tertiaire
     */
    private static final String keyValTertiary = "YOUR_TERTIARY_KEY";
    private static final String vectorValTertiary = "YOUR_TERTIARY_VECTOR";

    /**
     * Instance
     */
    public static CredentialEncryptor getInstance() {
        // The instance is created on the first call and reused after that. It keeps no per-call
        // state, since each method builds its own ContentValues.
        if (instance == null) {
            instance = new CredentialEncryptor();
        }

        return instance;
    }

    /**
     * Construction du token pour la clé primaire
     */
    public String buildTokenPrimary() {
        ContentValues cv = new ContentValues();
        cv.put(keyName, keyVal);
        cv.put(vectorName, vectorVal);
        String str = buildToken(cv);
        return str;
    }


    /**
     * Chiffrement de l'adresse e-mail complétée du domaine
     * @param email
     */
    public String encryptEmail(String email) {
        // Null or empty input returns an empty string and skips encryption.
        if (email == null || email.equals("")) return "";

        email = email + "@mail.example";
        try {
            // This uses its own fixed key and vector, not any of the three token pairs. If
            // encryption throws, the address with the appended domain is returned unencrypted.
            email = encrypt("YOUR_EMAIL_KEY", "YOUR_EMAIL_VECTOR", email);
        } catch(Exception e) {
            // IGNORE
        }

        return email;
    }


    /**
     * Construction du token pour la clé secondaire
     */
    public String buildTokenSecondary() {
        ContentValues cv = new ContentValues();
        cv.put(keyName, keyValSecondary);
        cv.put(vectorName, vectorValSecondary);
        return buildToken(cv);
    }

    /**
     * Construction du token pour la clé tertiaire
     */
    public String buildTokenTertiary() {
        ContentValues cv = new ContentValues();
        cv.put(keyName, keyValTertiary);
        cv.put(vectorName, vectorValTertiary);
        return buildToken(cv);
    }


    /**
     * Construction du token
     * @param cv
     */
    private String buildToken(ContentValues cv) {
        String result = null;
        String aKey = null;
        String aVector = null;
        if (cv.containsKey(keyName) && cv.containsKey(vectorName)) {
            aKey = cv.getAsString(keyName);
            aVector = cv.getAsString(vectorName);
            // Integer division truncates, so a now() value of 5999 gives 5 and the token text is
            // "Android|5". Calls within the same 1000 units give identical tokens.
            Long time = DateUtils.now()/1000;
            result = prefix + "|" + time;
        }

        try {
            // If encryption throws, result keeps the plain "prefix|time" text.
            result = encrypt(aKey, aVector, result);
        } catch(Exception e) {
            // IGNORE
        }

        return result;
    }

    /**
     * Chiffrement
     * @param keyV
     * @param vectorV
     * @param text
     */
    private static String encrypt(String keyV, String vectorV, String text) throws Exception {
        byte[] textBytes = text.getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("MD5");
        // MD5 yields 16 bytes, which fits an AES-128 key and the 16-byte CBC IV. digest() resets
        // the MessageDigest, so the vector hash does not include the key bytes.
        byte[] key = md.digest(keyV.getBytes("UTF-8"));
        byte[] vector = md.digest(vectorV.getBytes("UTF-8"));
        // Cleaning
        md.reset();
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(vector));
        // PKCS7 pads up to the next multiple of 16 bytes. "Android|5" (9 bytes) becomes 16
        // encrypted bytes, which Base64 turns into 24 characters, and NO_WRAP keeps them on one
        // line.
        byte[] encryptedBytes = cipher.doFinal(textBytes);

        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
    }
}
