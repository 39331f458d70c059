package com.welvelia.android.tv.pvr.impl.evo;

import com.welvelia.android.util.device.SecurityUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves encrypted values used by the EVO service.
 */
public class EvoStringResolver extends SecurityUtil {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(EvoStringResolver.class);

    /**
     * Returns the decrypted value registered under the given name, or null.
     *
     * @param name
     * @return the decrypted value, or null when none is registered or decryption fails
     */
    public static String resolve(String name) {
        try {
            // Names are matched by hash code only, so any name with the same hash yields the same
            // value.
            switch (name.hashCode()) {
                case 79507:
                    return decrypt("3150EFB59C0EABF1ABADFEA5D57A3B38D1B4B54F56F6D6FD9E13E3DAD1CACB639A24FCC661A3D6BAB252C56C52AB1A38");
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // A null name, an unknown name or a failed decryption all end here with null.
        return null;
    }

}
