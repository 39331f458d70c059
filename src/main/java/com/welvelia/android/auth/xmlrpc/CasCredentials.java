package com.welvelia.android.auth.xmlrpc;

/**
 * An AGS login and password pair, read from a two-element array (login first). Missing entries
 * become "" so that callers can compare them without null checks.
 */
public class CasCredentials {

    private final String login;
    private final String password;

    public CasCredentials(String[] credentials) {
        this.login = credentials.length > 0 && credentials[0] != null ? credentials[0] : "";
        this.password = credentials.length > 1 && credentials[1] != null ? credentials[1] : "";
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
