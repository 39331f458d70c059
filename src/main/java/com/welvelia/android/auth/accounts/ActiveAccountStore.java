/*
 * Persists, per subscription Kind, the login and source of the last active account in secure
 * preferences and rebuilds it as an AccountToken. One process-wide instance keeps the Context it
 * was first created with. saveAccount writes "name:source" under the key "ActiveAccount:<kind>",
 * loadAccount splits that value back into the two fields AccountTokenImpl reads, and clearAccount
 * writes null under the same key.
 */
package com.welvelia.android.auth.accounts;

import android.content.Context;

import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.util.device.Prefs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enregistrement des derniers comptes actifs en date
 */
public class ActiveAccountStore {

    private static final Logger LOG = LoggerFactory.getLogger(ActiveAccountStore.class);

    private static ActiveAccountStore instance = null;

    /**
     * Creation is guarded by the class lock; later calls ignore their context and return the first
     * instance.
     */
    public static ActiveAccountStore getInstance(Context context) {
        synchronized (ActiveAccountStore.class) {
            if (instance == null) {
                instance = new ActiveAccountStore(context);
            }
            return instance;
        }
    }

    private Context context;

    private ActiveAccountStore(Context context) {
        this.context = context;
    }

    /**
     * Returns null when nothing is stored for this Kind.
     */
    public synchronized AccountToken loadAccount(ServiceInfo2.Kind kind) {
        String tokenKey = activeAccountKey(kind);
        String accountData = Prefs.getSecureString(context, tokenKey);
        AccountTokenImpl token = null;
        if (accountData != null) {
            // Limit -1 keeps trailing empty strings, so "alice:" splits into ["alice", ""] and the
            // token still gets two elements.
            String[] keyData = accountData.split(":", -1);
            token = new AccountTokenImpl(keyData);
        }
        return token;
    }

    public synchronized void saveAccount(Subscription subscription) {
        // The key comes from the subscription's type, so loadAccount must be given that same Kind
        // to read it back.
        String tokenKey = activeAccountKey(subscription.getType());
        String serializedAccount = serializeAccount(subscription);
        Prefs.putSecureString(context, tokenKey, serializedAccount);
    }

    private String activeAccountKey(ServiceInfo2.Kind kind) {
        return "ActiveAccount:" + kind.name();
    }

    private String serializeAccount(Subscription sub) {
        // The source is appended by string conversion, and AccountTokenImpl later compares it with
        // Source names.
        return sub.getName() + ":" + sub.getSource();
    }

    /**
     * Shares the key with saveAccount and loadAccount, so clearing one Kind leaves the entries of
     * other Kinds untouched.
     */
    public void clearAccount(ServiceInfo2.Kind kind) {
        String tokenKey = activeAccountKey(kind);
        Prefs.putSecureString(context, tokenKey, null);
    }
}
