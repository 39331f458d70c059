/*
 * Account states, with text parsed into a constant and anything unknown mapped to AUTRE.
 */
package com.welvelia.android.accounts.model.status;

public enum AccountStatus {
    ACTIF, INACTIF, DESACTIVE, AUTRE, state;

    public static AccountStatus parse(String arg) {
        AccountStatus result;
        try {
            // valueOf is case-sensitive and throws for null or unmatched text: "ACTIF" gives
            // ACTIF, "actif" gives AUTRE.
            result = AccountStatus.valueOf(arg);
        } catch (Exception e) {
            result = AUTRE;
        }

        return result;
    }
}
