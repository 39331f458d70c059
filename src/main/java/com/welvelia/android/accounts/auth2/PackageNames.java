/*
 * Constant package-name groups for the mobile and fix apps, and the account user-data keys,
 * including the token expiration key that AccountManagerTokenStore writes.
 */
package com.welvelia.android.accounts.auth2;

import java.util.Arrays;
import java.util.List;

public class PackageNames {

    /**
     * Only the array references are final; callers can still overwrite the elements.
     */
    public final static String[] mobilePackages = { "com.welvelia.android.mobile" };
    public final static String[] fixPackages = { "com.welvelia.android.fix" };
    public final static String[] allPackages = { "com.welvelia.android.mobile", "com.welvelia.android.fix" };

    public final static String defaultPackage = null;

    /**
     * Arrays.asList gives a fixed-size list: set works, add and remove throw. The field itself is
     * not final and can be replaced.
     */
    public static List<String> userDataKeys = Arrays.asList(
            "com.welvelia.android.TOKEN_EXPIRATION_TIME",
            "com.welvelia.android.UPS_EXPIRATION_TIME",
            "com.welvelia.android.IN_PACKAGE_USED",
            "com.welvelia.android.IN_PACKAGE_IGNORED",
            "com.welvelia.android.userdata.version",
            "com.welvelia.android.feature.list",
            "com.welvelia.android.userDataProfile"
    );
}
