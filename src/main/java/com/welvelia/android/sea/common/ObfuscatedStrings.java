/*
 * Maps a key to a stored constant by switching on the key's hash code and passing the matching hex
 * string to the inherited decrypt; keys with no matching case return null.
 */
package com.welvelia.android.sea.common;

import com.welvelia.android.util.device.SecurityUtil;

public class ObfuscatedStrings extends SecurityUtil {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ObfuscatedStrings.class);

    /*
        Returns the decrypted constant matching the key's hash code, or null
    */
    public static String lookup(String key) {
        // Any failure is swallowed and yields null, including a null key whose hashCode() throws.
        // Only the hash is compared, so a different key with the same hash code returns the same
        // constant.
        try {
            switch (key.hashCode()) {

                case -1782716614 :
                    return decrypt("355EBD757DBDE1C65E42C97EAC961CA81F21DD33C8AF5EC1F7B633F0635913205A063F6C553E326EA8B716157A48FAA4");
                case -1628649743 :
                    return decrypt("355EBD757DBDE1C65E42C97EAC961CA8CAE7672CD33847A6667F6B1920407A90AC9CD9A44C69D50393FAD839F25ADB5D");
                case 837398680 :
                    return decrypt("355EBD757DBDE1C65E42C97EAC961CA8E7A8984CFC56C3DA462A06E59FE7F4FCAC9CD9A44C69D50393FAD839F25ADB5D");
                case 1926683853 :
                    return decrypt("355EBD757DBDE1C65E42C97EAC961CA80A5E7831295AEB34054C7B92A4FDDE56C59567D446F95D7920FAF18E4778DB4D");
                default:
                    break;

            }

        } catch (Exception e) {

        }

        return null;
    }

}
