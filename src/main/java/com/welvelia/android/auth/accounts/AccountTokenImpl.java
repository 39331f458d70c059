/*
 * Holds a login and a provider name taken from a two-element array, and answers whether a given
 * login and Source refer to the same account. The provider string "SFR" stands for two Source
 * constants, so both getProvider and matchesAccount treat it specially; any other value must be
 * the exact name of a Source constant.
 */
package com.welvelia.android.auth.accounts;

import com.welvelia.android.tv.model.subscription.ServiceInfo2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token permettant de détecter la correspondance de compte
 */
public class AccountTokenImpl implements AccountToken {

    private static final Logger LOG = LoggerFactory.getLogger(AccountTokenImpl.class);

    private final String login;
    private final String provider;

    /**
     * accountData needs at least two elements (login, then provider); extra elements are ignored
     * and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public AccountTokenImpl(String[] accountData) {
        this.login = accountData[0];
        this.provider = accountData[1];
    }

    /**
     * Source.valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
     * unlike the case-insensitive "SFR" test.
     */
    @Override
    public ServiceInfo2.Source getProvider() {
        // Provider SFR : compte AGS si le login est un login wlan, sinon compte SFR
        return provider.equalsIgnoreCase("SFR") ? (login.contains("@wlanabcd") ? ServiceInfo2.Source.SFR_AGS : ServiceInfo2.Source.SFR_ACCOUNT)
                : ServiceInfo2.Source.valueOf(provider);
    }

    @Override
    public boolean matchesAccount(String otherLogin, ServiceInfo2.Source otherProvider) {
        // Example: stored provider "sfr" with otherProvider SFR_AGS gives true, whatever the login
        // shape.
        boolean mixedProvider = provider.equalsIgnoreCase("SFR") &&
                ((otherProvider == ServiceInfo2.Source.SFR_ACCOUNT) || (otherProvider == ServiceInfo2.Source.SFR_AGS));
        boolean sameProvider = otherProvider.name().equals(provider) || mixedProvider;
        // Login comparison is exact and case-sensitive.
        return sameProvider && otherLogin.equals(login);
    }

    @Override
    public String toString() {
        return "AccountTokenImpl{" +
                "login='" + login + '\'' +
                ", provider='" + provider + '\'' +
                '}';
    }
}
