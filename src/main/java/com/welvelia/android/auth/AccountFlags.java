/*
 * Plain record key carrying three public boolean flags: primary, secondary and locked.
 */
package com.welvelia.android.auth;

import com.welvelia.android.tv.model.lookup.RecordKey;

public class AccountFlags implements RecordKey {
    public boolean primary;
    public boolean secondary;
    public boolean locked;
}
