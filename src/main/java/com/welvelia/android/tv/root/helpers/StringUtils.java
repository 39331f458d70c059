/*
 * Null-tolerant string checks in which a null input gives a defined result.
 */
package com.welvelia.android.tv.root.helpers;

public class StringUtils {


    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(StringUtils.class);

    public static boolean isEmpty(String str) {
        return str == null || str.equals("");
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean equalsIgnoreCaseSafe(String str, String other) {
        // Two nulls count as equal, and a single null never equals anything.
        if (str == null && other == null) return true;
        return str != null && str.equalsIgnoreCase(other);
    }

    public static boolean startsWithSafe(String str, String other) {
        // A null str gives false, but a non-null str with a null prefix throws from startsWith.
        return str != null && str.startsWith(other);
    }
}
