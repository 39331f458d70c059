/*
 * Keeps two strings, with null turned into empty, beside a CasCredentials built from a second
 * array, and combines both in needsLogin.
 */
package com.welvelia.android.auth.xmlrpc;

public class Credentials {
    private String login = "";
    private String password = "";
    private final CasCredentials storedCredentials;


    /**
     * Each array needs at least two entries; XmlRpcAuthenticator passes its code and message as
     * credentials and the returned login and password as storedCreds.
     */
    public Credentials(String[] storedCreds, String[] credentials) {
        this.login = credentials[0] != null ? credentials[0] : "";
        this.password = credentials[1] != null ? credentials[1] : "";
        this.storedCredentials = new CasCredentials(storedCreds);
    }

    /**
     * True when a non-zero code was returned or the stored credentials are incomplete.
     */
    public boolean needsLogin() {
        // Example: login "0" with stored "u"/"p" gives false; login "-1", or an empty stored
        // password, gives true.
        return (!login.equals("") 
                && !login.equals("0")) 
                || storedCredentials.getLogin().equals("") 
                || storedCredentials.getPassword().equals("");
    }

    public String getLogin() { return login; }

    public String getPassword() { return password; }

    public String getStoredLogin() { return storedCredentials.getLogin(); }

    public String getStoredPassword() { return storedCredentials.getPassword(); }

    @Override
    public String toString() {
        return "";
    }

    public CasCredentials getStoredCredentials() {
        return storedCredentials;
    }

}
