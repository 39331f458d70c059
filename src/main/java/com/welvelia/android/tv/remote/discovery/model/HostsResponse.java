/*
 * Holds the attributes of a parsed rsp element and of its err element if one was present;
 * BaseXmlHandler fills it, and loadHosts treats a non-null error as a server failure.
 */
package com.welvelia.android.tv.remote.discovery.model;

public class HostsResponse {

    public String stat = null, version = null;

    public ErrorInfo error = null;

    @Override
    public String toString() {
        return "{ stat: " + stat + ", version: " + version + ", error: " + error + " }";
    }

    public static class ErrorInfo {

        public String code, message;

        @Override
        public String toString() {
            return "{ code: " + code + ", msg: " + message + " }";
        }

    }

}
