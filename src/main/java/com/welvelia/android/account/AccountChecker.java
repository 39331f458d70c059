/*
 * Reports whether the device has a Google account, refusing to run below API level 5. In that case
 * the factory and the query both throw a plain Exception; otherwise they delegate to
 * AccountManagerWrapper.
 */
package com.welvelia.android.account;

import android.content.Context;

import com.welvelia.android.core.AndroidVersion;

public class AccountChecker {

    public static final int API_LEVEL = AndroidVersion.getSdkVersion();
    /**
     * Computed once when the class loads, from the platform SDK version. For example, level 4
     * gives false and level 5 gives true.
     */
    public static final boolean HAS_MIN_API_LEVEL = API_LEVEL >= 5;

    private AccountManagerWrapper accountChecker;



    private AccountChecker(AccountManagerWrapper accountChecker) {
        this.accountChecker = accountChecker;
    }



    public static AccountChecker create(Context context) throws Exception {
        if(!HAS_MIN_API_LEVEL){
            throw new Exception("Unchecked - Api level inferior to 5");
        }
        return new AccountChecker(AccountManagerWrapper.from(context));
    }

    /**
     * Repeats the level check, so this method throws even if the instance exists.
     */
    public boolean hasGoogleAccount() throws Exception {
        if(!HAS_MIN_API_LEVEL){
            throw new Exception("Unchecked - Api level inferior to 5");
        }
        return this.accountChecker.hasGoogleAccount();
    }
}
