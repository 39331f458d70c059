/*
 * Finds UPnP media servers and renderers through SsdpClient and reports their usable services to
 * registered DeviceListeners. Each startSearch call records a DeviceEntry whose refCount counts
 * description loads still pending for devices that search has seen. Once its search finishes and
 * the count reaches zero, the entry is dropped and its RemovalCallback runs. Description loads run
 * on one executor per UDN, while every listener notification is posted to TaskExecutor over a
 * snapshot of the listener list. The devices list's lock guards each entry's udns and refCount as
 * well as the list itself.
 */
package com.welvelia.android.upnp.didl;

import com.welvelia.android.upnp.DeviceDescriptionLoader;
import com.welvelia.android.upnp.SoapException;
import com.welvelia.android.upnp.SsdpClient;
import com.welvelia.android.upnp.TaskExecutor;
import com.welvelia.android.upnp.service.ServiceUrns;
import com.welvelia.android.upnp.service.UpnpServiceBase;
import com.welvelia.android.model.Device;
import com.welvelia.android.util2.SerialExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class DeviceDiscovery implements SsdpClient.SsdpListener {

    /**
     * Created lazily by getInstance; the constructor is private, so callers go through that
     * method.
     */
    private static DeviceDiscovery instance;

    private static final String TAG = DeviceDiscovery.class.getSimpleName();

    /**
     * Bookkeeping for one startSearch call, removed by removeIdleDevices once ready is true and
     * refCount is zero.
     */
    private static class DeviceEntry {

        private final RemovalCallback callback;
        // Number of device description loads still running for this search
        private int refCount = 0;
        // Set once the search itself has finished
        private boolean ready = false;
        /**
         * UDNs this search has already been counted for, so a device reported again does not
         * acquire the entry a second time.
         */
        private final List<String> udns = new LinkedList<String>();

        public DeviceEntry(RemovalCallback callback) {
            this.callback = callback;
        }
    }

    public interface DeviceListener {
        void onNotify(String udn);
        void onContentDirectoryFound(UpnpServiceBase svc);
        void onAvTransportFound(ServiceUrns svc);
    }

    public interface RemovalCallback {
        void onRemoved();
    }

    private final List<DeviceListener> listeners = new LinkedList<DeviceListener>();
    private final DeviceDescriptionLoader descriptionLoader = DeviceDescriptionLoader.getInstance();
    private final SsdpClient upnpEngine = SsdpClient.getInstance();
    private final TaskExecutor taskExecutor = TaskExecutor.getInstance();
    /**
     * One entry per search that is still running or still waiting on loads; its lock also guards
     * each entry's udns and refCount.
     */
    private final List<DeviceEntry> devices = new ArrayList<DeviceEntry>();
    /**
     * Filled only by executorFor, which hands out one executor per UDN.
     */
    private final Map<String, Executor> executorsByUdn = new HashMap<String, Executor>();

    private DeviceDiscovery() {
    }

    public static DeviceDiscovery getInstance() {
        if (instance == null) {
            instance = new DeviceDiscovery();
        }
        return instance;
    }

    private void startListening() {
        upnpEngine.addListener(this);
    }

    private void stopListening() {
        upnpEngine.removeListener(this);
    }

    /**
     * The entry is listed before the search starts, so devices reported during the search are
     * counted against it. When SsdpClient runs the completion Runnable, the entry becomes ready
     * and is removed at once if no loads remain, or later by the last release.
     */
    public void startSearch(final RemovalCallback callback) {
        final DeviceEntry entry = new DeviceEntry(callback);
        synchronized (devices) {
            devices.add(entry);
        }
        upnpEngine.search(new Runnable() {
            @Override
            public void run() {
                synchronized (entry) {
                    entry.ready = true;
                }
                removeIdleDevices();
            }
        }, SsdpClient.SearchType.UPnP);
    }

    /**
     * Registration with SsdpClient follows the listener count: the first listener starts
     * listening, and removeListener stops it when the count drops to zero. Both run under the
     * listeners lock, so the two stay in step.
     */
    public void addListener(DeviceListener listener) {
        synchronized(listeners) {
            if (listeners.size() == 0) {
                startListening();
            }
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
            if (listeners.size() == 0) {
                stopListening();
            }
        }
    }

    /** The listeners at this moment, so that a callback may add or remove one. */
    private List<DeviceListener> listenersSnapshot() {
        synchronized (listeners) {
            return new ArrayList<DeviceListener>(listeners);
        }
    }

    @Override
    public void onDeviceRemoved(final String udn) {
        // Goes through the same per-UDN executor as the description loads in onDeviceAdded, then
        // posts the notification to TaskExecutor like the other listener callbacks.
        Executor executor = executorFor(udn);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                taskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (DeviceListener listener: listenersSnapshot()) {
                            listener.onNotify(udn);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDeviceAdded(final Device device) {
        String type = device.getDeviceType();
        // Only searches that had not yet seen this UDN are collected. If every search has seen it,
        // the list is empty and the load below runs without touching any refCount.
        final List<DeviceEntry> entries = new ArrayList<DeviceEntry>();
        synchronized (devices) {
            for (DeviceEntry entry: devices) {
                if (!entry.udns.contains(device.getUdn())) {
                    entry.udns.add(device.getUdn());
                    entries.add(entry);
                }
            }
        }
        // Only MediaServer and MediaRenderer types with version 1 or later are loaded; other types
        // are only recorded in the entries' udns.
        if (type.startsWith("urn:schemas-upnp-org:device:MediaServer:")) {
            if (parseVersion(type) >= 1) {
                // Acquired before the task is queued, so no search counting this device can be
                // removed while its load is pending. The finally block releases even when loading
                // throws SoapException.
                acquire(entries);
                executorFor(device.getUdn()).execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            descriptionLoader.loadServiceDescriptions(device);
                            // Listeners are told only when the loaded description includes the
                            // ContentDirectory service id.
                            if (device.findService("urn:upnp-org:serviceId:ContentDirectory") != null) {
                                notifyContentDirectory(new UpnpServiceBase(device));
                            }
                        } catch (SoapException e) {
                        }
                        finally {
                            release(entries);
                        }
                    }
                });
            }
        } else if (type.startsWith("urn:schemas-upnp-org:device:MediaRenderer:")) {
            if (parseVersion(type) >= 1) {
                acquire(entries);
                executorFor(device.getUdn()).execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            descriptionLoader.loadServiceDescriptions(device);
                            // Each service is accepted by either its serviceId or its service type
                            // URN; ConnectionManager and RenderingControl must both be present
                            // before AVTransport is checked.
                            if (device.findService("urn:upnp-org:serviceId:ConnectionManager") != null ||
                                    device.findService("urn:schemas-upnp-org:service:ConnectionManager") != null) {
                                if (device.findService("urn:upnp-org:serviceId:RenderingControl") != null ||
                                        device.findService("urn:schemas-upnp-org:service:RenderingControl") != null) {
                                    ServiceUrns svc;
                                    // The ServiceUrns flag is false when AVTransport was found by
                                    // serviceId, and true otherwise, including when neither form
                                    // was found.
                                    if (device.findService("urn:upnp-org:serviceId:AVTransport") != null) {
                                        svc = new ServiceUrns(device, false);
                                        notifyAvTransport(svc);
                                    } else {
                                        if (device.findService("urn:schemas-upnp-org:service:AVTransport") == null) {
                                        }
                                        svc = new ServiceUrns(device, true);
                                        notifyAvTransport(svc);
                                    }
                                }
                            }
                        } catch (SoapException e) {
                        } finally {
                            release(entries);
                        }
                    }
                });
            }
        }
    }

    private void notifyContentDirectory(final UpnpServiceBase service) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener: listenersSnapshot()) {
                    listener.onContentDirectoryFound(service);
                }
            }
        });
    }

    private void notifyAvTransport(final ServiceUrns service) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener: listenersSnapshot()) {
                    listener.onAvTransportFound(service);
                }
            }
        });
    }

    private void acquire(List<DeviceEntry> entries) {
        synchronized (devices) {
            for (DeviceEntry entry: entries) {
                entry.refCount++;
            }
        }
    }

    /**
     * Decrements every entry the matching acquire counted, then checks whether any finished search
     * can now be removed.
     */
    private void release(List<DeviceEntry> entries) {
        synchronized (devices) {
            for (DeviceEntry entry: entries) {
                entry.refCount--;
                if (entry.refCount < 0) {
                }
            }
        }
        removeIdleDevices();
    }

    private void removeIdleDevices() {
        synchronized (devices) {
            // The list is iterated under its lock, so the removal is posted to TaskExecutor rather
            // than done here. Removing inside this for-each would throw
            // ConcurrentModificationException.
            for (DeviceEntry entry: devices) {
                if (entry.ready && entry.refCount == 0) {
                    // Cleared so the same entry is queued for removal only once
                    entry.ready = false;
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (devices) {
                                devices.remove(entry);
                            }
                            // The callback is optional; startSearch passes it through unchecked,
                            // so it may be null.
                            if (entry.callback != null) {
                                entry.callback.onRemoved();
                            }
                        }
                    });
                }
            }
        }
    }

    // Reads the trailing version number of a URN, -1 if it is not a number
    private int parseVersion(String type) {
        int version = -1;
        try {
            // Example: "urn:schemas-upnp-org:device:MediaServer:1" ends with the field "1", giving
            // 1. A type ending in ":" loses its trailing empty field in split, so the last field
            // is "MediaServer" and the result is -1.
            String[] fields = type.split(":");
            version = Integer.parseInt(fields[fields.length - 1]);
        } catch (NumberFormatException e) {
        }
        return version;
    }

    /**
     * Synchronized on this instance so two threads asking for a new UDN get the same executor.
     * Each UDN gets one SerialExecutor, which is reused on every later call.
     */
    private synchronized Executor executorFor(String udn) {
        Executor exec = executorsByUdn.get(udn);
        if (exec == null) {
            exec = new SerialExecutor();
            executorsByUdn.put(udn, exec);
        }
        return exec;
    }
}
