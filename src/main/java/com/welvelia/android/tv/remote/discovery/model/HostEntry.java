package com.welvelia.android.tv.remote.discovery.model;

/**
 * One host element of the gateway's hosts list, as its attributes give it.
 */
public class HostEntry {
    public String name;
    public String ip;
    public String mac;
    public String iface;
    public String probe;
    public String alive;
    public String type;
    public String status;
}
