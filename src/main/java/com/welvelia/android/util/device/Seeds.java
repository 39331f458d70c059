/*
 * Builds the two seed strings SecurePrefs uses, the primary for preference keys and the secondary
 * for values. Each is computed from character arithmetic on first request and cached in a static
 * field, so every later call returns the same string.
 */
package com.welvelia.android.util.device;

public class Seeds {

    private static String cachedPrimary = null;
    private static String cachedSecondary = null;

    public static String getPrimarySeed() {
        return buildSeed(true);
    }

    public static String getSecondarySeed() {
        return buildSeed(false);
    }

    /**
     * @return Seed d'au plus 16 caractères
     */
    private static String buildSeed(final boolean primary) {
        // Only the first 16 of the 17 slots are written; the last stays the zero char, which
        // trim() strips along with the primary's trailing spaces. The primary therefore ends up
        // shorter than 16 characters and is repeated to 16 bytes by AesCodec.padKey, while the
        // secondary fills all 16 slots with non-space characters.
        final char[] seed = new char[17];
        if(primary  && cachedPrimary != null) {
            return cachedPrimary;
        }
        if(!primary  && cachedSecondary != null) {
            return cachedSecondary;
        }
        for(int i=0;  i<16; i++) {
            if(primary) {
                if( i <= 9) {
                    // 9876543210
                    seed[i] = (char) ('9' - i);
                }
                else {
                    seed[i] = (char) ' ';
                }
            } else {
                if( i <= 5) {
                    // fedcba
                    seed[i] = (char) ('f' - i);
                }
                else {
                    // 9876543210
                    seed[i] = (char) ('9' - i + 6);
                }
            }
        }
        if(primary) {
            cachedPrimary = new String(seed).trim();
            return cachedPrimary;
        } else {
            cachedSecondary = new String(seed).trim();
            return cachedSecondary;
        }
    }
}
