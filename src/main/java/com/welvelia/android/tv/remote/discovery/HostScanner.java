/*
 * Finds devices on the local IPv4 subnet, or in a host list served over HTTP, and keeps only those
 * whose MAC address matches one of the allowed vendor regexes. scan first needs some local
 * interface address that starts with the prefix. It then pings each address in the range from a
 * thread pool so that answering hosts appear in the ARP table, reads /proc/net/arp, and drops rows
 * whose ping came back negative. loadHosts instead fetches XML through HostsListRequest, parses it
 * with HostsParser and applies the same vendor filter.
 */
package com.welvelia.android.tv.remote.discovery;

import com.welvelia.android.tv.remote.discovery.error.HostsException;
import com.welvelia.android.tv.remote.discovery.model.HostEntry;
import com.welvelia.android.tv.remote.discovery.model.HostsResponse;
import com.welvelia.android.tv.remote.discovery.xml.HostsParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class HostScanner {

    /**
     * Result type of both discovery paths; compareTo casts its argument and orders by MAC string
     * only, so comparing with a non-Host throws ClassCastException.
     */
    public static class Host implements Comparable {
        public final String ip;
        public final String mac;

        @Override
        public int compareTo(Object other) {
            return compareByMac((Host) other);
        }

        public Host(String ip, String mac) {
            this.ip = ip;
            this.mac = mac;
        }

        /**
         * Plain lexicographic String comparison, so letter case matters: a lowercase "e0:..."
         * sorts after an uppercase "E0:...".
         */
        public int compareByMac(Host other) {
            return this.mac.compareTo(other.mac);
        }

        /**
         * Matched without regard to case; the leading ^ in the prefix means the legacy bytes must
         * open the address.
         */
        public boolean isLegacyDevice() {
            return matchesPattern(mac, LEGACY_MAC_PREFIX);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(HostScanner.class);

    // written concurrently by the ping tasks
    private final Map<String, Integer> reachability = new ConcurrentHashMap<String, Integer>();

    /**
     * Regex patterns tested by matchesVendor; this is the caller's list object, so later changes
     * by the caller change the filtering.
     */
    private final ArrayList<String> allowedVendors;

    public HostScanner(ArrayList<String> allowed) {
        this.allowedVendors = allowed;
    }

    /**
     * A regex rather than a literal prefix: matchesPattern compiles it and uses find, so the ^ is
     * what limits the match to the start of the MAC.
     */
    public static final String LEGACY_MAC_PREFIX = "^00:04:30";

    /**
     * Vendor regexes in the form matchesPattern expects; it includes LEGACY_MAC_PREFIX, so passing
     * this list to the constructor admits legacy devices too.
     */
    public static ArrayList<String> macPrefixes = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add("^00:25:15");
            add("^E0:A1:D7");
            add("^30:7E:CB");
            add("^24:95:04");
            add(LEGACY_MAC_PREFIX);
        }
    };

    /**
     * Each task probes one address with a 2000 ms timeout; resolution or I/O failures leave the IP
     * unrecorded, and readArpTable keeps unrecorded IPs.
     */
    private Runnable pingTask(final String ip) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    boolean r = InetAddress.getByName(ip).isReachable(2000);
                    reachability.put(ip, r ? 0 : 1);
                } catch (java.net.UnknownHostException err) {
                } catch (IOException | ArrayIndexOutOfBoundsException err) {
                }
            }
        };
    }

    public ArrayList<Host> scan(String prefix, int start, int end, int threads, long timeout) {
        if (prefix == null || start < 0 || start > end || end > 255 || findLocalAddress(prefix) == null) {
            return null;
        }

        ExecutorService executor = Executors.newFixedThreadPool(threads);
        for (int i = start; i <= end; i++) {
            executor.execute(pingTask(prefix + i));
        }
        // shutdown lets queued pings finish but accepts no new ones; awaitTermination then waits
        // at most timeout ms. Pings still running after that keep going while the ARP table is
        // read, so they have no recorded result yet and their hosts pass the reachability check.
        executor.shutdown();
        try {
            executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

        ArrayList<Host> hosts = new ArrayList<Host>();

        readArpTable(prefix, start, end, hosts);

        return hosts;
    }

    /**
     * Returns the first non-loopback address, in interface enumeration order, whose text starts
     * with prefix, or null when none does or the interfaces can't be listed.
     */
    public static String findLocalAddress(String prefix) {
        if (prefix == null)
            return null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> ae = intf.getInetAddresses();
                while (ae.hasMoreElements()) {
                    InetAddress a = ae.nextElement();
                    if (!a.isLoopbackAddress()) {
                        String ip = a.getHostAddress().toString();
                        if (ip.startsWith(prefix)) {
                            return ip;
                        }
                    }
                }
            }
        } catch (SocketException exc) {
        }
        return null;
    }

    /**
     * Adds each ARP row that passes every check below; if the table can't be read, hosts is left
     * unchanged and scan returns an empty list.
     */
    private void readArpTable(String prefix, int start, int end, ArrayList<Host> hosts) {
        try {
            FileReader fr = new FileReader("/proc/net/arp");
            BufferedReader br = new BufferedReader(fr);
            String line;
            int row = 0;
            while ((line = br.readLine()) != null) {
                row++;
                if (row == 1) {
                    // ignore header
                    continue;
                }
                if (line.contains("00:00:00:00:00:00")) {
                    // ignore incomplete entries
                    continue;
                }
                // Columns are separated by runs of spaces; field 0 is the IP and field 3 the
                // hardware address, so rows with fewer than four fields are skipped.
                String[] parsed = line.split(" +");
                if (parsed == null || parsed.length < 4) {
                    continue;
                }
                String ip =  parsed[0].trim();
                if (! ip.startsWith(prefix)) {
                    continue;
                }
                String[] ss = ip.split("\\.");
                if (ss == null || ss.length < 4) {
                    continue;
                }
                int i = Integer.parseInt(ss[3]);
                if (i < start || i > end) {
                    continue;
                }
                // Only a recorded failed ping (value 1) excludes the row; reachable and unprobed
                // IPs both pass.
                if (reachability.containsKey(ip) && reachability.get(ip) != 0) {
                    continue;
                }
                String mac = parsed[3].trim();
                if (matchesVendor(mac)) {
                    hosts.add(new Host(ip, mac));
                }
            }
            br.close();
            fr.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Tries each allowed regex in order and stops at the first hit; a pattern that fails to
     * compile is skipped without ending the loop, and an empty list admits nothing.
     */
    private boolean matchesVendor(String mac) {
        if (mac == null) {
            return false;
        }
        for (int i = 0; i < allowedVendors.size(); i++) {
            try {
                if (matchesPattern(mac, allowedVendors.get(i))) {
                    return true;
                }
            } catch (Throwable e) {
            }
        }
        return false;
    }

    /**
     * Both sides are uppercased before compiling, so "e0:a1:d7:00:11:22" matches "^E0:A1:D7";
     * because find searches the whole string, a pattern without ^ can match in the middle of the
     * MAC.
     */
    private static boolean matchesPattern(String mac, String pattern) {
        mac = mac.toUpperCase();
        pattern = pattern.toUpperCase();
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(mac);
        return m.find();
    }

    /**
     * Parse and stream errors both become ERROR_CODE_XML, and an err element in the response
     * becomes ERROR_CODE_SERVER carrying its code and msg. Errors from fetchHosts pass through
     * with their own codes. Entries without a mac attribute have a null MAC and fail
     * matchesVendor.
     */
    public ArrayList<Host> loadHosts(HostsListRequest req)
            throws HostsException, ParserConfigurationException, SAXException
    {
        String xml = req.fetchHosts();
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The handlers match element local names, which a parser only reports when it is namespace aware.
        spf.setNamespaceAware(true);
        SAXParser parser = spf.newSAXParser();
        HostsParser handler = new HostsParser();
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes());
            parser.parse(bis, handler);
        } catch (SAXException e) {
            throw new HostsException(HostsException.ErrorCode.ERROR_CODE_XML, e);
        } catch (IOException e) {
            throw new HostsException(HostsException.ErrorCode.ERROR_CODE_XML, e);
        }

        HostsResponse rsp = handler.getResponse();
        if (rsp.error != null) {
            throw new HostsException(HostsException.ErrorCode.ERROR_CODE_SERVER, rsp.error.toString());
        }

        List<HostEntry> hosts = handler.getHosts();
        if (hosts == null) {
            throw new HostsException(HostsException.ErrorCode.ERROR_CODE_XML, "No hosts list in response");
        }

        ArrayList<Host> out = new ArrayList<HostScanner.Host>();

        for (HostEntry e : hosts) {
            if (matchesVendor(e.mac)) {
                out.add(new Host(e.ip,e.mac));
            }
        }

        return out;

    }

}
