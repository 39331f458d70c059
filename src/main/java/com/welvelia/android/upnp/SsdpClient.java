/*
 * Discovers UPnP or DIAL devices over SSDP and tracks their lifetime. A search multicasts M-SEARCH
 * packets, waits for replies through an SsdpReceiver thread, fetches each responder's description
 * with FetchTask and reports the resulting Devices. While at least one SsdpListener is registered,
 * a NotifyReceiver thread listens for NOTIFY announcements and turns ssdp:alive into a fetch plus
 * a timed expiry, and ssdp:byebye into a removal. Expiries run on one Timer and are tracked per
 * UDN in expiryTasks. Fetches and removal notices for one UDN are submitted to the same per-UDN
 * executor, and the listener list is guarded by the client's own monitor.
 */
package com.welvelia.android.upnp;

import android.text.TextUtils;

import com.welvelia.android.model.Device;
import com.welvelia.android.model.DeviceRecord;
import com.welvelia.android.ssdp.SsdpReceiver;
import com.welvelia.android.ssdp.SsdpResponse;
import com.welvelia.android.util2.SerialExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

import org.apache.http.Header;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.LineParser;
import org.apache.http.util.CharArrayBuffer;

/**
 * SSDP client which searches for devices and listens for device lifecycle events using a dedicated receiver thread and timers to implement ssdp.cache.period.
 *
 */
public class SsdpClient {

    private static final String TAG = SsdpClient.class.getSimpleName();

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SsdpClient instance;

    /**
     * onDeviceAdded fires each time a description is fetched, so one device can be reported many
     * times. onDeviceRemoved fires on ssdp:byebye or when an expiry timer runs out.
     */
    public interface SsdpListener {
        void onDeviceAdded(Device device);

        void onDeviceRemoved(String udn);
    }

    public enum SearchType {
        UPnP,
        DIAL
    }

    /**
     * Used only by runSearch, which reports to this callback instead of to the registered
     * listeners.
     */
    public interface SearchCallback {
        void onDeviceFound(Device device);

        void onSearchFinished();
    }

    /**
     * MX 3 lets devices delay their reply by up to 3 seconds; the 3300 ms wait after sending
     * leaves a small margin over that. ST asks for root devices here and for the DIAL service
     * below.
     */
    private static final byte[] searchUpnpPacket = ("M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: " + String.valueOf(3) + "\r\n" +
            "ST: upnp:rootdevice\r\n\r\n").getBytes();

    private static final byte[] searchDialPacket = ("M-SEARCH * HTTP/1.1\r\n" +
            "HOST: 239.255.255.250:1900\r\n" +
            "MAN: \"ssdp:discover\"\r\n" +
            "MX: " + String.valueOf(3) + "\r\n" +
            "ST: urn:dial-multiscreen-org:service:dial:1\r\n\r\n").getBytes();

    /**
     * Non-null only while at least one listener is registered; read and written under this
     * object's monitor.
     */
    private NotifyReceiver receiver;

    private final Executor executor = ExecutorPool.getInstance();
    /**
     * A single Timer thread runs every ExpiryTask.
     */
    private final Timer timer = new Timer();
    /**
     * Keyed by UDN such as "uuid:1234". It is a synchronized map because the receiver thread, the
     * timer thread and executor threads all touch it.
     */
    private final Map<String, TimerTask> expiryTasks = Collections.synchronizedMap(new HashMap<String, TimerTask>());
    /**
     * Guarded by this object's monitor; every iteration and change holds that lock.
     */
    private final List<SsdpListener> listeners = new LinkedList<SsdpListener>();
    /**
     * Accessed only inside the synchronized executorFor.
     */
    private final Map<String, Executor> executors = new HashMap<String, Executor>();

    /**
     * Internal SSDP client constructor.
     */
    private SsdpClient() {
    }

    /**
     * Returns the singleton SSDP client.
     *
     * @return a singleton instance of the SSDP client.
     */
    public static SsdpClient getInstance() {
        if (instance == null) {
            instance = new SsdpClient();
        }
        return instance;
    }

    /**
     * Start an SSDP search for all devices on the LAN and fire events for those found. This method should not be called on the main thread.
     */
    private void runSearch(final SearchCallback callback, SearchType searchType) {
        // Unlike runSearchBlocking, it neither schedules expiries nor notifies listeners; results
        // go only to the SearchCallback.
        try {
            DatagramSocket socket = new DatagramSocket();
            sendSearchPackets(socket, searchType);

            Thread ssdpReceiver = new SsdpReceiver(socket, new com.welvelia.android.ssdp.SsdpListener() {

                // finished is set by the receiver's onFinished and pending counts outstanding
                // fetches. Both are read under lock, so onSearchFinished fires only once replies
                // have stopped and every fetch has returned.
                private boolean finished;
                private Integer pending = 0;
                private final Object lock = new Object();

                @Override
                public void onDeviceFound(SsdpResponse ssdpResponse) {
                    synchronized(lock) {
                        // The count goes up before the fetch is queued, so an onFinished that
                        // arrives while this fetch is still running sees pending above zero and
                        // does not finish early.
                        pending++;
                    }
                    executor.execute(new FetchTask(ssdpResponse.getLocation(), new ResultCallback2<DeviceRecord>() {
                        @Override
                        public void onSuccess(DeviceRecord deviceRecord) {
                            synchronized(lock) {
                                pending--;
                            }
                            Device device = deviceRecord.getDevice();
                            callback.onDeviceFound(device);
                            // The root is reported first, then each of its direct embedded devices
                            // as a separate device.
                            for(Device embedded : device.getEmbeddedDevices()) {
                                callback.onDeviceFound(embedded);
                            }
                            checkFinished();
                        }

                        @Override
                        public void onError(Exception e) {
                            synchronized(lock) {
                                pending--;
                            }
                            checkFinished();
                        }
                    }));
                }

                @Override
                public void onFinished() {
                    synchronized(lock) {
                        finished = true;
                    }
                    checkFinished();
                }

                // The condition is checked under the lock, but the callback runs after the lock is
                // released so that callback code never runs while holding it.
                private void checkFinished() {
                    boolean doFinish = false;
                    synchronized(lock) {
                        if(finished && pending == 0) {
                            doFinish = true;
                        }
                    }
                    if(doFinish) {
                        callback.onSearchFinished();
                    }
                }
            });

            // wait needs the Thread's own monitor. It returns after 3300 ms, or sooner when the
            // receiver thread ends, because a terminating Thread notifies waiters on itself. The
            // receiver is then interrupted; fetches still in flight can finish afterwards and
            // drive the finish callback.
            synchronized (ssdpReceiver) {
                ssdpReceiver.start();
                ssdpReceiver.wait(3300);
                ssdpReceiver.interrupt();
            }

        } catch (IOException e) {
            callback.onSearchFinished();
        } catch (InterruptedException e) {
            callback.onSearchFinished();
        }
    }

    /**
     * Task which runs a search reporting to a {@link SearchCallback}.
     */
    static class SearchTask implements Runnable {
        /**
         * The caller fills all three fields before handing the task to an executor.
         */
        SearchCallback callback;
        SearchType searchType;
        SsdpClient client;

        @Override
        public void run() {
            client.runSearch(callback, searchType);
        }
    }

    /**
     * Fetches run on per-UDN executors, and the Runnable runs once replies have stopped and every
     * fetch has returned.
     */
    private void runSearchBlocking(final Runnable callback, SearchType searchType) {
        try {
            DatagramSocket socket = new DatagramSocket();
            sendSearchPackets(socket, searchType);

            Thread ssdpReceiver = new SsdpReceiver(socket, new com.welvelia.android.ssdp.SsdpListener() {

                private boolean finished;
                private Integer pending = 0;
                private final Object lock = new Object();

                @Override
                public void onDeviceFound(SsdpResponse ssdpResponse) {
                    // Example: USN "uuid:1234::upnp:rootdevice" gives UDN "uuid:1234". The old
                    // timer is cancelled and a new one scheduled, so the device's lifetime
                    // restarts from this reply. If Cache-Control has no number, maxAge is null:
                    // the old timer is still cancelled but none replaces it.
                    cancelExpiry(getUdn(ssdpResponse.getUsn()));
                    Integer maxAge = parseMaxAge(ssdpResponse.getCacheControl());
                    String udn = getUdn(ssdpResponse.getUsn());
                    scheduleExpiry(udn, maxAge);

                    synchronized(lock) {
                        pending++;
                    }

                    // The Runnable runs after both success and error, so pending always returns to
                    // zero for this reply.
                    fetchDescriptionAndNotify(udn, ssdpResponse.getLocation(), maxAge, new Runnable() {
                        @Override
                        public void run() {
                            synchronized(lock) {
                                pending--;
                            }
                            checkFinished();
                        }
                    });
                }

                @Override
                public void onFinished() {
                    synchronized(lock) {
                        finished = true;
                    }
                    checkFinished();
                }

                private void checkFinished() {
                    boolean doFinish = false;
                    synchronized(lock) {
                        if(finished && pending == 0) {
                            doFinish = true;
                        }
                    }
                    if(doFinish) {
                        finish();
                    }
                }

                private void finish() {
                    callback.run();
                }
            });

            synchronized (ssdpReceiver) {
                ssdpReceiver.start();
                ssdpReceiver.wait(3300);
                ssdpReceiver.interrupt();
            }

        } catch (IOException e) {
            callback.run();
        } catch (InterruptedException e) {
            callback.run();
        }
    }

    /**
     * Start an SSDP search for all devices on the LAN in the background and notify the listeners of those found. The callback is run when the search is finished.
     */
    public void search(final Runnable callback, final SearchType searchType) {
        // Returns immediately; discovery and fetching happen on the shared executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runSearchBlocking(callback, searchType);
            }
        });
    }

    /**
     * Send discovery packets.
     */
    private void sendSearchPackets(DatagramSocket socket, SearchType searchType) throws UnknownHostException, IOException, InterruptedException {
        // Five copies are sent in total, with 200 ms sleeps after the second and the fourth, so
        // sending takes about 400 ms. Several copies raise the chance that at least one UDP
        // datagram reaches each device.
        DatagramPacket discoveryPacket = buildSearchPacket(searchType);
        for (int i = 0; i < 3; ++i) {
            socket.send(discoveryPacket);
            if(i > 0 && i < 2) {
                Thread.sleep(200);
            }
        }
        socket.send(discoveryPacket);
        Thread.sleep(200);
        socket.send(discoveryPacket);
    }

    private DatagramPacket buildSearchPacket(SearchType searchType) throws UnknownHostException {
        switch (searchType) {
            case DIAL:
                return buildDatagram(searchDialPacket, "239.255.255.250", 1900);
            default:
                return buildDatagram(searchUpnpPacket, "239.255.255.250", 1900);
        }
    }

    private DatagramPacket buildDatagram(byte[] packet, String hostName, int port) throws UnknownHostException {
        return new DatagramPacket(packet, packet.length, InetAddress.getByName(hostName), port);
    }

    /**
     * Called with the lock held from addListener; the null check keeps at most one NotifyReceiver
     * running.
     */
    private void startReceiver() {
        synchronized (this) {
            if (receiver == null) {
                receiver = new NotifyReceiver();
                receiver.start();
            }
        }
    }

    /**
     * A Thread cannot be restarted, so the field is cleared and the next startReceiver creates a
     * new receiver.
     */
    private void stopReceiver() {
        synchronized (this) {
            if (receiver != null) {
                receiver.shutdown();
                receiver = null;
            }
        }
    }

    /**
     * Used for NOTIFY ssdp:alive. A failed fetch is dropped, so listeners hear nothing for that
     * announcement, though the caller still schedules the expiry.
     */
    private void fetchDescription(final String udn, String location) {
        Executor e = executorFor(udn);
        e.execute(new FetchTask(location, new ResultCallback2<DeviceRecord>() {
            @Override
            public void onSuccess(DeviceRecord deviceRecord) {
                Device device = findDevice(deviceRecord, udn);
                notifyListeners(device);
            }

            @Override
            public void onError(Exception e) {
            }
        }));
    }

    /**
     * Each embedded device gets its own expiry, keyed by its UDN and using the same maxAge; with a
     * null maxAge none are scheduled. Embedded UDNs reach executorFor only through expiry, not
     * through this fetch.
     */
    private void fetchDescriptionAndNotify(final String udn, String location, final Integer maxAge, final Runnable callback) {
        executorFor(udn).execute(new FetchTask(location, new ResultCallback2<DeviceRecord>() {
            @Override
            public void onSuccess(DeviceRecord deviceRecord) {
                Device device = deviceRecord.getDevice();
                notifyListeners(device);

                for(Device embedded : device.getEmbeddedDevices()) {
                    SsdpClient.this.cancelExpiry(embedded.getUdn());
                    SsdpClient.this.scheduleExpiry(embedded.getUdn(), maxAge);
                    notifyListeners(embedded);
                }

                callback.run();
            }

            @Override
            public void onError(Exception e) {
                callback.run();
            }
        }));
    }

    /**
     * A NOTIFY may carry an embedded device's UUID while its location points to the root
     * description, so the matching embedded device is chosen. When nothing matches, the root is
     * returned, so listeners always receive a device.
     */
    private Device findDevice(DeviceRecord deviceRecord, String udn) {
        Device topDevice = deviceRecord.getDevice();
        if(TextUtils.equals(topDevice.getUdn(), udn)) {
            return topDevice;
        }
        for(Device embedded : topDevice.getEmbeddedDevices()) {
            if(TextUtils.equals(embedded.getUdn(), udn)) {
                return embedded;
            }
        }
        return topDevice;
    }

    /**
     * Example: "max-age=1800" splits into "max-age" and "1800" and gives 1800; "max-age = 1800"
     * also gives 1800 after trim. A value with no "=" or a non-numeric part gives null, which
     * means no expiry.
     */
    private Integer parseMaxAge(String cacheControl) {
        String[] parts = TextUtils.split(cacheControl, "=");
        Integer maxMaxAge = null;

        if(parts.length >= 2) {
            try {
                maxMaxAge = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException nfe) {

            }
        }
        return maxMaxAge;
    }

    private boolean isRootUuid(String value) {
        // "uuid:abc" passes; "uuid:abc::upnp:rootdevice" and "urn:schemas-upnp-org:device:x:1" do
        // not.
        return value.startsWith("uuid:") && !value.contains("::");
    }

    private String getUdn(String usn) {
        // A USN without "::" is returned whole, so "uuid:abc" maps to itself.
        String[] parts = TextUtils.split(usn, "::");
        return parts.length > 0 ? parts[0] : null;
    }

    /**
     * Holding this lock keeps add and remove out while callbacks run. Callbacks run on whichever
     * executor thread completed the fetch.
     */
    private void notifyListeners(final Device root) {
        synchronized (this) {
            for (SsdpListener listener : listeners) {
                listener.onDeviceAdded(root);
            }
        }
    }

    private void notifyDeviceLost(final String udn) {
        // Submitted to the same executor as the fetches for this key, so a removal is queued
        // behind any fetch already submitted for that device.
        Executor e = executorFor(udn);
        e.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (SsdpClient.this) {
                    for (SsdpListener listener : listeners) {
                        listener.onDeviceRemoved(udn);
                    }
                }
            }
        });
    }

    public void addListener(SsdpListener listener) {
        synchronized (this) {
            // The first listener starts the NOTIFY receiver. The list allows duplicates: a
            // listener added twice gets each event twice, and one remove takes out only one
            // occurrence.
            if (listeners.size() == 0) {
                startReceiver();
            }
            listeners.add(listener);
        }

    }

    public void removeListener(SsdpListener listener) {
        synchronized (this) {
            listeners.remove(listener);
            // Removing the last listener stops the receiver. Expiry timers already scheduled keep
            // running and still post removal notices.
            if (listeners.size() == 0) {
                stopReceiver();
            }
        }
    }

    /**
     * Receiver thread.
     */
    private final class NotifyReceiver extends Thread {

        /**
         * Created in run and closed by shutdown, from another thread.
         */
        private MulticastSocket socket;
        private boolean stopped = false;

        private NotifyReceiver() {
            super(TAG + "_" + NotifyReceiver.class.getSimpleName());
        }

        @Override
        public void run() {

            // The 1024-byte buffer is reused for every packet; a longer datagram is cut to the
            // buffer size. The String copies the bytes before the next receive overwrites them.
            final byte[] buf = new byte[1024];
            try {
                // Binds port 1900 and joins the SSDP multicast group to hear NOTIFY announcements
                // from every device.
                socket = new MulticastSocket(1900);
                socket.joinGroup(InetAddress.getByName("239.255.255.250"));

                while (!stopped) {
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    socket.receive(dp);

                    String message = new String(dp.getData(), 0, dp.getLength());
                    handleNotify(message);
                }
            } catch (SocketException uhe) {
                // ignore
                if (!stopped) {

                }
            } catch (IOException ioe) {
                // ignore
                if (!stopped) {
                }
            }
        }

        public void shutdown() {
            // The flag is set before closing so the loop condition is false once receive returns
            // with an error.
            stopped = true;
            socket.close();
        }

        private void handleNotify(String notify) throws IOException {
            String nts = null;
            String usn = null;
            String nt = null;
            String maxAge = null;
            String location = null;

            BufferedReader reader = new BufferedReader(new StringReader(notify));
            LineParser lp = new BasicLineParser();

            String line = reader.readLine();
            // Only NOTIFY request lines are handled; M-SEARCH requests from other hosts and all
            // other messages are skipped.
            if (line.startsWith("NOTIFY * ")) {

                while ((line = reader.readLine()) != null) {

                    if (!line.trim().equals("")) {
                        CharArrayBuffer newBuffer = new CharArrayBuffer(line.length());
                        newBuffer.append(line);
                        Header header = lp.parseHeader(newBuffer);
                        // Header names are compared in lower case so "LOCATION" and "Location"
                        // both match.
                        String name = header.getName().toLowerCase(Locale.US);
                        String value = header.getValue();
                        if (name.equals("cache-control")) {
                            maxAge = value;
                        } else if (name.equals("location")) {
                            location = value;
                        } else if (name.equals("usn")) {
                            usn = value;
                        } else if (name.equals("nt")) {
                            nt = value;
                        } else if (name.equals("nts")) {
                            nts = value;
                        }
                    }
                }

                // Only messages with NT equal to USN and both a bare "uuid:..." pass; NT
                // "upnp:rootdevice" with USN "uuid:x::upnp:rootdevice" is ignored. Because the usn
                // then has no "::", it already has the form getUdn returns, so expiry and executor
                // keys match those used by a search.
                if (nt == null || !TextUtils.equals(nt, usn)) {
                    return;
                }

                if (!isRootUuid(nt)) {
                    return;
                }

                if (TextUtils.equals(nts, "ssdp:alive")) {

                    if (TextUtils.isEmpty(maxAge) || TextUtils.isEmpty(location)) {
                        return;
                    }

                    // Same max-age parsing as parseMaxAge. A non-numeric value returns before the
                    // cancel, so an earlier timer stays in force.
                    String[] maxAgeParts = TextUtils.split(maxAge, "=");
                    if (maxAgeParts.length < 2) {
                        return;
                    }

                    int s = 0;
                    try {
                        s = Integer.parseInt(maxAgeParts[1].trim());
                        cancelExpiry(usn);
                        fetchDescription(usn, location);
                        scheduleExpiry(usn, s);
                    } catch (NumberFormatException nfe) {
                        return;
                    }

                } else if (TextUtils.equals(nts, "ssdp:byebye")) {
                    // The pending expiry is removed and cancelled so it cannot report the same
                    // device lost a second time.
                    TimerTask t = expiryTasks.remove(usn);
                    if (t != null) {
                        t.cancel();
                    }
                    notifyDeviceLost(usn);
                }
            }
        }
    }

    private void scheduleExpiry(String udn, Integer maxAge) {
        if (maxAge != null) {
            ExpiryTask task = new ExpiryTask(udn);
            // Example: maxAge 1800 schedules the task 1,800,000 ms from now. put replaces any
            // earlier entry for this UDN.
            timer.schedule(task, maxAge * 1000);
            expiryTasks.put(udn, task);
        }
    }

    private void cancelExpiry(String udn) {
        // The entry stays in the map; callers follow with scheduleExpiry, which overwrites it, or
        // with byebye handling, which removes it.
        TimerTask task = expiryTasks.get(udn);
        if (task != null) {
            task.cancel();
        }
    }

    private class ExpiryTask extends TimerTask {
        private final String udn;

        public ExpiryTask(String udn) {
            this.udn = udn;
        }

        @Override
        public void run() {
            // The task removes its own entry and reports the device lost; a later alive message or
            // search reply schedules a new one.
            TimerTask task = expiryTasks.remove(udn);
            notifyDeviceLost(udn);
        }
    }

    /**
     * Synchronized on the client. The same key always gets the same executor instance, created on
     * first use.
     */
    private synchronized Executor executorFor(String usn) {
        Executor executor = executors.get(usn);
        if (executor == null) {
            executor = new SerialExecutor();
            executors.put(usn, executor);
        }
        return executor;
    }
}
