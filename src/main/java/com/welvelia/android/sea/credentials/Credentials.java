/*
 * Read-only access to a username, password and token, each a String.
 */
package com.welvelia.android.sea.credentials;

public interface Credentials {
    public String getUsername();
    public String getPassword();
    public String getToken();
}
