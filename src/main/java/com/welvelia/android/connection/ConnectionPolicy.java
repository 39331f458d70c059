/*
 * Holds a set of connection switches and hotspot credentials that start as false and null, with
 * setters for only three of the switches. allowsConnection combines two of the switches with a
 * NetworkInfo to give a yes or no answer, and toString renders the boolean switches as one line of
 * name and value pairs.
 */
package com.welvelia.android.connection;

import android.net.NetworkInfo;

public class ConnectionPolicy {

    public boolean isForbidUmts() {
        return forbidUmts;
    }

    public boolean isForceUmtsIfAvailable() {
        return forceUmtsIfAvailable;
    }

    public boolean isForbidWifi() {
        return forbidWifi;
    }

    public void setForbidWifi(boolean forbidWifi) {
        this.forbidWifi = forbidWifi;
    }

    public boolean isForceWifiIfAvailable() {
        return forceWifiIfAvailable;
    }

    public boolean isAssertUmtsIfRadioNetwork() {
        return assertUmtsIfRadioNetwork;
    }

    public boolean isForceHttpsOverWifi() {
        return forceHttpsOverWifi;
    }

    public void setForceHttpsOverWifi(boolean forceHttpsOverWifi) {
        this.forceHttpsOverWifi = forceHttpsOverWifi;
    }

    public boolean isUseSecretsWithHttps() {
        return useSecretsWithHttps;
    }

    public boolean isUseAppSecrets() {
        return useAppSecrets;
    }

    public void setUseAppSecrets(boolean useAppSecrets) {
        this.useAppSecrets = useAppSecrets;
    }

    public String getHotspotSsid() {
        return hotspotSsid;
    }

    public String getHotspotPassword() {
        return hotspotPassword;
    }

    /**
     * Checks httpsRequired first, so when it is true the answer is true without touching
     * networkInfo, which may then even be null. Otherwise forceHttpsOverWifi decides whether the
     * result is the network's isConnected state, and with both switches false the result is false.
     * Example: httpsRequired false, forceHttpsOverWifi true and a disconnected network give false.
     */
    public boolean allowsConnection(NetworkInfo networkInfo) {
        boolean result = false;

        if (isHttpsRequired()) {
            result = true;
        } else if (isForceHttpsOverWifi()) {
            result = networkInfo.isConnected();
        }

        return result;
    }

    public boolean isHttpsRequired() {
        return httpsRequired;
    }

    @Override
    public String toString() {
        // Lists the nine boolean switches in field order; hotspotSsid and hotspotPassword are not
        // part of the text.
        StringBuilder sb = new StringBuilder();
        sb.append("forbidUmts = ").append(forbidUmts);
        sb.append(", forceUmtsIfAvailable = ").append(forceUmtsIfAvailable);
        sb.append(", forbidWifi = ").append(forbidWifi);
        sb.append(", forceWifiIfAvailable = ").append(forceWifiIfAvailable);
        sb.append(", assertUmtsIfRadioNetwork = ").append(assertUmtsIfRadioNetwork);
        sb.append(", forceHttpsOverWifi = ").append(forceHttpsOverWifi);
        sb.append(", httpsRequired = ").append(httpsRequired);
        sb.append(", useUseSecretsWithHttps = ").append(useSecretsWithHttps);
        sb.append(", useAppSecrets = ").append(useAppSecrets);
        return sb.toString();
    }

    private boolean forbidUmts = false;
    private boolean forceUmtsIfAvailable = false;
    private boolean forbidWifi = false;
    private boolean forceWifiIfAvailable = false;
    private boolean assertUmtsIfRadioNetwork = false;
    private boolean forceHttpsOverWifi = false;
    private boolean httpsRequired = false;
    private boolean useSecretsWithHttps = false;
    private boolean useAppSecrets = false;
    private String hotspotSsid = null;
    private String hotspotPassword = null;
}
