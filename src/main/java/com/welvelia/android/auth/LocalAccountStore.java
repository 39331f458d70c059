/*
 * Each public call reads the whole list from one secure preference, deserializes it, uses or edits
 * it, and serializes it back. Every call is synchronized on the single instance, so these
 * read-modify-write steps don't interleave within the process.
 */
package com.welvelia.android.auth;

import android.content.Context;

import com.welvelia.android.tv.model.common.network.ObjectSerializer;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.util.device.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The AGS and NC accounts signed in on this device (name, credential, source and kind), kept in
 * the secure preferences.
 */
public class LocalAccountStore {

    private static final String KEY = "com.welvelia.android.auth.LOCAL_ACCOUNTS";

    private static LocalAccountStore instance;

    private final Context context;

    private LocalAccountStore(Context context) {
        this.context = context;
    }

    public static synchronized LocalAccountStore getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context when there is one, so the singleton does not hold a
            // screen's context.
            instance = new LocalAccountStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Adds the account, replacing a stored one of the same name and source.
     */
    public synchronized void addAccount(ServiceInfo2 account) {
        // Dropping the old entry first keeps only one entry per name and source. The stored copy
        // carries only name, label, source and type.
        ArrayList<ServiceInfo2> accounts = read();
        remove(accounts, account);
        accounts.add(ServiceInfo2.builder().setName(account.getName()).setLabel(account.getLabel())
                .setSource(account.getSource()).setType(account.getType()).build());
        write(accounts);
    }

    public synchronized void removeAccount(ServiceInfo2 account) {
        ArrayList<ServiceInfo2> accounts = read();
        remove(accounts, account);
        write(accounts);
    }

    /**
     * The accounts of the source, of the kind when one is given.
     */
    public synchronized Collection<ServiceInfo2> filterAccounts(ServiceInfo2.Source source, ServiceInfo2.Kind kind) {
        ArrayList<ServiceInfo2> found = new ArrayList<>();
        for (ServiceInfo2 account : read()) {
            // A null kind matches every kind; the source must always match.
            if (account.getSource() == source && (kind == null || account.getType() == kind)) {
                found.add(account);
            }
        }
        return found;
    }

    /**
     * Returns the first entry with that name, whatever its source; a null name finds nothing.
     */
    public synchronized ServiceInfo2 findAccount(String name) {
        for (ServiceInfo2 account : read()) {
            if (account.getName() != null && account.getName().equals(name)) {
                return account;
            }
        }
        return null;
    }

    private static void remove(ArrayList<ServiceInfo2> accounts, ServiceInfo2 account) {
        // Walks backwards so that removing an entry doesn't skip the next one. Every duplicate is
        // removed, but stored entries with a null name are never matched.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            ServiceInfo2 stored = accounts.get(i);
            if (stored.getSource() == account.getSource() && stored.getName() != null && stored.getName().equals(account.getName())) {
                accounts.remove(i);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<ServiceInfo2> read() {
        // A missing or unreadable value yields an empty list, and the next write replaces it.
        String stored = Prefs.getSecureString(context, KEY);
        if (stored != null) {
            try {
                return (ArrayList<ServiceInfo2>) ObjectSerializer.deserialize(stored);
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                // an unreadable list is started again
            }
        }
        return new ArrayList<>();
    }

    private void write(ArrayList<ServiceInfo2> accounts) {
        try {
            // If serializing fails, nothing is written, so that add or remove has no lasting
            // effect.
            Prefs.putSecureString(context, KEY, ObjectSerializer.serialize(accounts));
        } catch (IOException e) {
            // the list stays as it was stored
        }
    }
}
