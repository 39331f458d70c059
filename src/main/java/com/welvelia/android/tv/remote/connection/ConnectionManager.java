/*
 * Drives the remote's link to a set-top box as a state machine run on a shared background looper.
 * connect and disconnect only post runnables. transitionTo then sets the state, reports it to the
 * RemoteListener and runs that state's step, which chains into the next state by calling itself.
 * The path runs from network checks through box discovery and a check of the saved box IP, then a
 * subnet scan, to starting a SessionApi whose own state reports feed back into transitionTo. Every
 * error state goes on to DISCONNECTION, which releases the session and ends in DISCONNECTED.
 */
package com.welvelia.android.tv.remote.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.callback.ScanListener;
import com.welvelia.android.tv.remote.callback.SettingsListener;
import com.welvelia.android.tv.remote.connection2.NetworkUtils;
import com.welvelia.android.tv.remote.connection2.RemoteEnums;
import com.welvelia.android.tv.remote.discovery.HostScanner;
import com.welvelia.android.tv.remote.discovery.HostsListRequest;
import com.welvelia.android.tv.remote.session.SessionApi;
import com.welvelia.android.tv.service.DeviceDiscovery;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConnectionManager {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ConnectionManager.class);

    /**
     * HandlerThread en static pour permettre de créer/détruire un ConnectionManager
     * sans avoir à créer/détruire un nouveau HandlerThread à chaque fois
     */
    private static HandlerThread handlerThread = new HandlerThread(ConnectionManager.class.getSimpleName() + " HandlerThread");

    /**
     * @return the connection
     */
    public SessionApi getConnection() {
        return connection;
    }

    /**
     * Only CONNECTED and SEARCH_BLOCKED_MULTIPLE_FOUND have no step in transitionTo: entering them
     * just notifies the listener, and the machine stays there until the session reports a state or
     * a new connect or disconnect call arrives.
     */
    public enum ConnectionState {
        INIT,
        INIT_DECODEUR_FIBRE_ONE_BOX,
        INIT_DECODEUR_DSL_EVOLUTION_NETGEM,

        CHECK_SUBNET,

        SEARCH,
        SEARCH_BLOCKED_MULTIPLE_FOUND,
        SEARCH_ERROR_NO_RESPONSE,
        SEARCH_ERROR_ONLY_NETGEM_FOUND,

        CONNECTION,
        CONNECTED,

        CONNECTION_ERROR_NO_NETWORK,
        CONNECTION_ERROR_WIFI_SIGNAL_LOW,
        CONNECTION_ERROR_INVALID_SUBNET,

        CONNECTION_ERROR_TIMEOUT,
        CONNECTION_ERROR_INVALID_FIRMWARE_MAX,
        CONNECTION_ERROR_INVALID_FIRMWARE_MIN,

        CONNECTION_ERROR_STB,

        DISCONNECTION,
        DISCONNECTED,

        STB_NOT_RESPONDING
    }

    private final ConnectionContext context;
    private final Handler handler;
    private final HostsListRequest scanRequest;

    /**
     * Starting at DISCONNECTED means the first connect moves to INIT, while a disconnect made
     * before any connect posts nothing.
     */
    private ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * Stored by connect and handed to the session when it starts; listener may be null, so every
     * notification checks it first.
     */
    private RemoteListener listener;
    private SettingsListener connectionParams;
    private ScanListener connectionOptions;

    private DeviceDiscovery boxDiscovery;
    private final HostScanner networkScanner = new HostScanner(HostScanner.macPrefixes);
    /**
     * In manual mode the search step replaces this list with the non-legacy hosts only.
     */
    private ArrayList<HostScanner.Host> scanResults;
    /**
     * Assigned by the discovery or search steps before CONNECTION and cleared again on
     * DISCONNECTED.
     */
    private SessionApi connection;

    public ConnectionManager(ConnectionContext context) {
        this.context = context;

        // Only the first manager starts the shared thread; later managers reuse its looper.
        if(!handlerThread.isAlive()) {
            handlerThread.start();
        }
        // Each manager gets its own Handler, so removeCallbacks only drops this manager's
        // runnables; the same handler is passed to the sessions.
        handler = new Handler(handlerThread.getLooper());

        scanRequest = new HostsListRequest(context, 10000, 10000);

        boxDiscovery = context.getBoxDiscovery();
    }

    public void connect(RemoteListener listener, SettingsListener connectionParams, ScanListener connectionOptions) {
        this.listener = listener;
        this.connectionParams = connectionParams;
        this.connectionOptions = connectionOptions;

        // Removing both pending runnables first means only the latest request runs, so a queued
        // disconnect is cancelled by a newer connect.
        this.handler.removeCallbacks(stateRunnable);
        this.handler.removeCallbacks(disconnectRunnable);
        // The posted runnable acts only in CONNECTED or DISCONNECTED; in any other state this call
        // just replaces the stored callbacks.
        this.handler.post(stateRunnable);
    }

    public void disconnect() {
        // Nothing is posted while already disconnected or disconnecting, so the session is not
        // released a second time.
        if(this.state != ConnectionState.DISCONNECTED && this.state != ConnectionState.DISCONNECTION) {
            this.handler.removeCallbacks(stateRunnable);
            this.handler.removeCallbacks(disconnectRunnable);
            this.handler.post(disconnectRunnable);
        }
    }

    public ConnectionState getState() {
        return this.state;
    }

    private final Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            // From DISCONNECTED this runs the whole chain from INIT. From CONNECTED it re-enters
            // CONNECTED, which only reports the state again and does not restart the session.
            switch (ConnectionManager.this.state) {
                case CONNECTED:
                    transitionTo(ConnectionState.CONNECTED);
                    break;
                case DISCONNECTED:
                    transitionTo(ConnectionState.INIT);
                    break;
                default:
                    break;
            }
        }
    };

    private final Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            transitionTo(ConnectionState.DISCONNECTION);
        }
    };

    /**
     * Applies the new state, notifies the listener and runs the step of the
     * connection state machine that belongs to it.
     */
    private void transitionTo(ConnectionState nextState) {
        // The state is set before the listener is called, so getState inside the callback already
        // returns the new state.
        this.state = nextState;
        if(listener != null) {
            listener.onStateChanged(state);
        }
        // Steps call transitionTo recursively, so one call can run INIT through SEARCH and
        // CONNECTION on a single stack, with the listener seeing each intermediate state in order.
        switch (this.state) {
            case DISCONNECTED:
                connection = null;
                break;

            case INIT:
                // Example: with no network the listener sees INIT, CONNECTION_ERROR_NO_NETWORK,
                // DISCONNECTION and then DISCONNECTED, and a nowifi event is logged.
                boolean isReachable = NetworkUtils.isReachable(context);
                if(!isReachable) {
                    context.logEvent(RemoteEnums.RemoteEvent.remote_scan, RemoteEnums.StatusCode.nowifi);

                    transitionTo(ConnectionState.CONNECTION_ERROR_NO_NETWORK);
                    break;
                }

                // A failed signal check (argument 2) also ends in an error, but it logs no event.
                boolean isReachableWithSignal = NetworkUtils.isReachableWithSignal(context, 2);
                if(!isReachableWithSignal) {
                    transitionTo(ConnectionState.CONNECTION_ERROR_WIFI_SIGNAL_LOW);
                    break;
                }

                transitionTo(ConnectionState.INIT_DECODEUR_FIBRE_ONE_BOX);
                break;

            case INIT_DECODEUR_FIBRE_ONE_BOX:
                // This step only registers a callback and returns; the next transition happens
                // inside onDeviceFound.
                if(boxDiscovery != null) {
                    boxDiscovery.registerListener(new DeviceDiscovery.DiscoveryListener() {
                        @Override
                        public void onDeviceFound(DecoderType decoderType, InetAddress result, DeviceDiscovery.DiscoveryMethod method) {
                            // A null address falls back to the saved-IP check. An unlisted decoder
                            // type leaves connection null, which the CONNECTION step turns into
                            // CONNECTION_ERROR_STB.
                            if(result != null) {
                                switch (decoderType) {
                                    case DECODEUR_FIBRE_ONE_BOX:
                                        connection = new FibreOneRemoteSession(context, result.getHostAddress(), method, handler);
                                        break;
                                    case DECODEUR_FIBRE_MINI:
                                        connection = new FibreMiniRemote(context, result.getHostAddress(), method, handler);
                                        break;
                                    case DECODEUR_DSL_EVOLUTION_V3:
                                        connection = new DslEvolutionV3Remote(context, result.getHostAddress(), method, handler);
                                        break;
                                    case DECODEUR_DSL_STB7:
                                        connection = new DslStb7Remote(context, result.getHostAddress(), method, handler);
                                        break;
                                    default:
                                        connection = null;
                                        break;
                                }
                                transitionTo(ConnectionState.CONNECTION);
                            } else {
                                transitionTo(ConnectionState.INIT_DECODEUR_DSL_EVOLUTION_NETGEM);
                            }
                        }
                    });
                }
                break;

            case INIT_DECODEUR_DSL_EVOLUTION_NETGEM:
                String currentIp = context.getBoxIp();
                if(!TextUtils.isEmpty(currentIp)) {
                    String currentSubnet = NetworkUtils.getSubnet(currentIp);
                    int currentHost = Integer.parseInt(currentIp.split("\\.")[3]);

                    List<HostScanner.Host> hosts = networkScanner.scan(currentSubnet + ".", currentHost, currentHost, 1, 5000L);
                    if(hosts != null && hosts.size() > 0) {
                        HostScanner.Host currentHostScan = hosts.get(0);
                        // With auto-select a legacy host gets UpnpDslRemote; without it,
                        // DslEvolutionRemote is always used.
                        if(context.isAutoSelect()) {
                            if(currentHostScan.isLegacyDevice()) {
                                connection = new UpnpDslRemote(context, currentHostScan.ip);
                            } else {
                                connection = new DslEvolutionRemote(context, currentHostScan.ip, handler);
                            }
                        } else {
                            connection = new DslEvolutionRemote(context, currentHostScan.ip, handler);
                        }
                        transitionTo(ConnectionState.CONNECTION);
                        break;
                    } else {
                        // A failed probe logs net_chg and an empty saved IP logs noip; both go on
                        // to validate the subnet.
                        context.logEvent(RemoteEnums.RemoteEvent.remote_start_scan, RemoteEnums.StatusCode.net_chg);
                        transitionTo(ConnectionState.CHECK_SUBNET);
                    }
                } else {
                    context.logEvent(RemoteEnums.RemoteEvent.remote_start_scan, RemoteEnums.StatusCode.noip);
                    transitionTo(ConnectionState.CHECK_SUBNET);
                }
                break;

            case CHECK_SUBNET:
                // The stored subnet is checked with NetworkUtils.isCachedHost; failing ends in
                // CONNECTION_ERROR_INVALID_SUBNET.
                boolean isValidSubnet = NetworkUtils.isCachedHost(context.getSubnet());
                if(isValidSubnet) {
                    transitionTo(ConnectionState.SEARCH);
                } else {
                    transitionTo(ConnectionState.CONNECTION_ERROR_INVALID_SUBNET);
                }
                break;


            case SEARCH:
                // Reset first so that an exception from loadHosts, which is swallowed, leaves
                // null. Only null, not an empty list, falls back to a full subnet scan.
                scanResults = null;
                try {
                    scanResults = networkScanner.loadHosts(scanRequest);
                } catch (Exception ignored) {
                }

                if(scanResults == null) {
                    scanResults = searchNetwork();
                }

                // An empty or null result from both sources logs notfound and ends in
                // SEARCH_ERROR_NO_RESPONSE.
                if (scanResults == null || scanResults.size() == 0) {
                    context.logEvent(RemoteEnums.RemoteEvent.remote_scan, RemoteEnums.StatusCode.notfound);
                    transitionTo(ConnectionState.SEARCH_ERROR_NO_RESPONSE);
                    break;
                }

                // Both auto-select branches take the first host, so with several hosts the list
                // order decides. searchNetwork results are sorted, while loadHosts results are
                // used in the order returned.
                if(context.isAutoSelect()) {
                    if(scanResults.size() == 1) {
                        HostScanner.Host host = scanResults.get(0);
                        context.logEvent(RemoteEnums.RemoteEvent.remote_scan, RemoteEnums.StatusCode.ok);
                        if(host.isLegacyDevice()) {
                            connection = new UpnpDslRemote(context, host.ip);
                        } else {
                            connection = new DslEvolutionRemote(context, host.ip, handler);
                        }
                        transitionTo(ConnectionState.CONNECTION);
                    } else if(scanResults.size() > 1) {
                        HostScanner.Host host = scanResults.get(0);

                        context.logEvent(RemoteEnums.RemoteEvent.remote_scan, RemoteEnums.StatusCode.ok);
                        if(host.isLegacyDevice()) {
                            connection = new UpnpDslRemote(context, host.ip);
                        } else {
                            connection = new DslEvolutionRemote(context, host.ip, handler);
                        }
                        transitionTo(ConnectionState.CONNECTION);
                    }
                } else {
                    // Manual mode drops legacy hosts. Examples: [legacy, legacy] gives
                    // SEARCH_ERROR_ONLY_NETGEM_FOUND; [legacy, A] connects to A; [A, B] stops at
                    // SEARCH_BLOCKED_MULTIPLE_FOUND. The count cannot be zero outside the
                    // only-legacy case, because the list was non-empty.
                    boolean hasNetgem = false;
                    boolean hasOtherDevices = false;
                    ArrayList<HostScanner.Host> devices = new ArrayList<>();
                    for (HostScanner.Host scanResult: scanResults) {
                        if(scanResult.isLegacyDevice()) {
                            hasNetgem = true;
                        } else {
                            devices.add(scanResult);
                            hasOtherDevices = true;
                        }
                    }
                    boolean netgemIgnore = hasNetgem && !hasOtherDevices;
                    scanResults = devices;
                    if(netgemIgnore) {
                        context.logEvent(RemoteEnums.RemoteEvent.remote_scan, RemoteEnums.StatusCode.netgem);
                        transitionTo(ConnectionState.SEARCH_ERROR_ONLY_NETGEM_FOUND);
                    } else {
                        int deviceCount = scanResults.size();
                        if(deviceCount == 1) {
                            context.logEvent(RemoteEnums.RemoteEvent.remote_scan, RemoteEnums.StatusCode.ok);
                            connection = new DslEvolutionRemote(context, scanResults.get(0).ip, handler);
                            transitionTo(ConnectionState.CONNECTION);
                        } else if(deviceCount > 1) {
                            context.logEvent(RemoteEnums.RemoteEvent.remote_scan, RemoteEnums.StatusCode.ok);
                            transitionTo(ConnectionState.SEARCH_BLOCKED_MULTIPLE_FOUND);
                        }
                    }
                }
                break;

            case CONNECTION:
                if(connection == null) {
                    transitionTo(ConnectionState.CONNECTION_ERROR_STB);
                    break;
                }

                // The session's own state reports re-enter transitionTo, so a session reporting
                // CONNECTED, an error or DISCONNECTION drives this machine. Device events are
                // forwarded to the listener.
                connection.start(new RemoteListener() {
                    @Override
                    public void onStateChanged(ConnectionState state) {
                        transitionTo(state);
                    }

                    @Override
                    public void onDeviceFound(String deviceId, DecoderType type) {
                        if(listener != null) {
                            listener.onDeviceFound(deviceId, type);
                        }
                    }

                    @Override
                    public void onDeviceLost(String deviceId, DecoderType type) {
                        if(listener != null) {
                            listener.onDeviceLost(deviceId, type);
                        }
                    }

                    @Override
                    public void onDeviceError(String deviceId, DecoderType type) {
                        if(listener != null) {
                            listener.onDeviceError(deviceId, type);
                        }
                        // An error on a DECODEUR_DSL_EVOLUTION device also posts a disconnect,
                        // after the listener has been told.
                        if(type == DecoderType.DECODEUR_DSL_EVOLUTION) {
                            disconnect();
                        }
                    }
                }, connectionParams, connectionOptions);
                break;

            case DISCONNECTION:
                // The session is released here; DISCONNECTED then drops the reference.
                if(connection != null) {
                    connection.release();
                }
                transitionTo(ConnectionState.DISCONNECTED);
                break;

            // Every error state falls through to DISCONNECTION, so the listener sees the error,
            // then DISCONNECTION, then DISCONNECTED.
            case CONNECTION_ERROR_NO_NETWORK:
            case CONNECTION_ERROR_WIFI_SIGNAL_LOW:
            case CONNECTION_ERROR_INVALID_SUBNET:
            case CONNECTION_ERROR_TIMEOUT:

            case CONNECTION_ERROR_INVALID_FIRMWARE_MAX:
            case CONNECTION_ERROR_INVALID_FIRMWARE_MIN:
            case CONNECTION_ERROR_STB:

            case SEARCH_ERROR_NO_RESPONSE:
            case SEARCH_ERROR_ONLY_NETGEM_FOUND:

            case STB_NOT_RESPONDING:
                transitionTo(ConnectionState.DISCONNECTION);
                break;
        }
    }

    /**
     * Scans the subnet from the host part of the subnet address up to the max host, sorted. Forty
     * pings run at once, so the whole subnet is probed within the 60 s wait.
     */
    private ArrayList<HostScanner.Host> searchNetwork() {
        String ip4 = context.getSubnet();
        String maskStr = context.getMaxHost();
        int mask = Integer.parseInt(maskStr);
        String subnetStr = NetworkUtils.getSubnet(ip4);
        int ip = Integer.parseInt(ip4.split("\\.")[3]);

        String base = subnetStr + ".";

        ArrayList<HostScanner.Host> scanResults = this.networkScanner.scan(base, ip, mask, 40, 60000L);
        if(scanResults != null) {
            // The sort uses Host's natural ordering, and that order decides which host auto-select
            // picks.
            Collections.sort(scanResults);
        }

        return scanResults;
    }
}
