package com.welvelia.android.auth.accounts.store;

import android.content.Context;

import com.welvelia.android.tv.model.common.network.ObjectSerializer;
import com.welvelia.android.tv.model.subscription.Bundle2;
import com.welvelia.android.util.device.Prefs;

import java.io.IOException;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store / retrieve accounts from preferences.
 */
public class ContextAccountStorage implements AccountStorage {

    /** App logger. */
    private static final Logger log = LoggerFactory.getLogger(ContextAccountStorage.class);


    private Context context;

    /**
     * Cached map of accounts, reloaded before each write.
     */
    private AccountMap cachedAccounts;



    public ContextAccountStorage(final Context context) {
        this.context = context;
    }

    @Override
    public Bundle2 getAccount(final String accountKey) {
        // After the first load, reads are served from the cache. It is refreshed only when this
        // instance writes, so changes saved to preferences by other code are not seen until then.
        final AccountMap accounts = getAccounts(context);
        // Set <code>null</code> when account does not exist.
        final Bundle2 account = accounts.get(accountKey);
        return account == null ? null : account;
    }


    @Override
    public void putAccount(String accountKey, Bundle2 account) {
        // Re-read stored accounts so that other accounts are not overwritten.
        this.cachedAccounts = readAccounts(context);
        cachedAccounts.put(accountKey, account);

        // The whole map is serialized and written under one preferences key, replacing what was
        // there.
        saveAccounts(context, cachedAccounts);
    }


    @Override
    public void removeAccount(String accountKey) {
        this.cachedAccounts = readAccounts(context);
        this.cachedAccounts.remove(accountKey);

        saveAccounts(context, cachedAccounts);
    }


    /**
     * Set current map of accounts. Failure to serialize the map is ignored.
     */
    public static void saveAccounts(final Context context, final AccountMap accounts) {
        // This static write does not touch any instance's cache. A serialization IOException
        // leaves the stored value unchanged.
        try {
            Prefs.putSecureString(context, "com.welvelia.android.auth.accounts.USER_DATA", ObjectSerializer.serialize(accounts));
        } catch (IOException ignored) {
        }
    }



    /**
     * @return {@link AccountMap} stored or new empty one. Never <code>null</code>.
     */
    private AccountMap getAccounts(final Context context) {
        if (cachedAccounts == null) {
            this.cachedAccounts = readAccounts(context);
        }
        return cachedAccounts;
    }


    /**
     * @return new {@link AccountMap}.
     */
    private static AccountMap readAccounts(final Context context) {
        AccountMap accountMap;
        final String json = Prefs.getSecureString(context, "com.welvelia.android.auth.accounts.USER_DATA");
        if (json == null) {
            accountMap = new AccountMap();
        } else {
            try {
                // The stored value must deserialize to an AccountMap. An IOException only gives an
                // empty map; bad input, an unknown class or another type also wipes the stored
                // value.
                accountMap = (AccountMap) ObjectSerializer.deserialize(json);
            } catch (IOException e) {
                // New map.
                accountMap = new AccountMap();
            } catch (IllegalArgumentException | ClassNotFoundException | ClassCastException ignored) {
                clearAccounts(context);
                accountMap = new AccountMap();
            }
        }
        return accountMap;
    }

    /**
     * Remove all saved accounts.
     * Called after failure to parse.
     */
    public static void clearAccounts(final Context context) {
        Prefs.removeSecurePrefs(context, "com.welvelia.android.auth.accounts.USER_DATA");
    }


    /**
     * Store a collection of accounts as read / written to preferences.
     */
    public static class AccountMap extends TreeMap<String, Bundle2> {

    }

}
