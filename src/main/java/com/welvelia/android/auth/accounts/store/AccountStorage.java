/*
 * Contract for reading, writing and removing single Bundle2 accounts under string keys.
 */
package com.welvelia.android.auth.accounts.store;

import com.welvelia.android.tv.model.subscription.Bundle2;

public interface AccountStorage {

    Bundle2 getAccount(String accountKey);

    void putAccount(String accountKey, Bundle2 account);

    void removeAccount(String accountKey);
}
