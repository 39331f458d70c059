package com.welvelia.android.tv.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.RcCommand;
import com.welvelia.android.tv.remote.callback.ProgressListener;
import com.welvelia.android.tv.remote.callback.RemoteListener;
import com.welvelia.android.tv.remote.callback.ScanListener;
import com.welvelia.android.tv.remote.callback.SettingsListener;
import com.welvelia.android.tv.remote.connection.ConnectionContext;
import com.welvelia.android.tv.remote.connection.ConnectionManager;
import com.welvelia.android.tv.remote.connection.ConnectionManager.ConnectionState;
import com.welvelia.android.tv.remote.connection.DslEvolutionRemote;
import com.welvelia.android.tv.remote.connection.UpnpDslRemote;
import com.welvelia.android.tv.remote.connection2.RemoteEnums;
import com.welvelia.android.tv.remote.discovery.HostScanner;
import com.welvelia.android.tv.remote.discovery.HostsListRequest;
import com.welvelia.android.tv.remote.discovery2.DnsDiscovery;
import com.welvelia.android.tv.remote.service.RCServiceAbs;
import com.welvelia.android.tv.remote.session.ApplicationSession;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.sharecast.SharecastStreamProvider;
import com.welvelia.android.tv.service.DeviceDiscovery;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import servers.SetTopBox;
import servers.StandInServer;

/**
 * The DSL and UPnP boxes are found through the gateway's hosts list, connected, and a key pressed on the phone changes
 * the box, whose state comes back to the phone; a box that does not answer ends in an error; sharecast plays a video
 * through the box. (The fibre box found by its DNS name from MobileTV's companion: CompanionScreenTest; an STB7 box
 * found by its mDNS name: CompanionStb7HomeTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SetTopBoxSessionsTest {

    private StandInServer proxy;
    private SetTopBox box;
    /**
     * These lists are written from connection threads and read by the test thread, so they are
     * copy-on-write.
     */
    private final List<ConnectionState> states = new CopyOnWriteArrayList<>();
    private final List<Integer> volumes = new CopyOnWriteArrayList<>();
    private final List<ApplicationSession> sessions = new CopyOnWriteArrayList<>();
    /**
     * Runs on its own HandlerThread and is passed to each DslEvolutionRemote.
     */
    private Handler handler;
    private AppContext environment;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity queries from the remote code see a connected Wi-Fi network, whose RSSI is
        // set to -50 below.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The proxy serves from the target folder; boxes add themselves to it through register.
        proxy = new StandInServer(new File("target")).asHttpProxy();
        // The app's environment as the remote control reads it (its service's bind action), and that service bound.
        AppContext.ParentalInfo remoteSettings = new AppContext.ParentalInfo();
        remoteSettings.bindAction = "com.welvelia.android.tv.remote.BIND_RC_SERVICE";
        // Only getApplication and getParentalInfo are answered; every other AppContext method
        // returns null.
        environment = (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(), new Class<?>[] {AppContext.class},
                (proxy, method, args) -> "getApplication".equals(method.getName()) ? app
                        : "getParentalInfo".equals(method.getName()) ? remoteSettings : null);
        // The shadow application maps exactly this intent, with its action, to a TestRcService set
        // up by Robolectric, so a bind with that action receives its binder.
        Intent bind = new Intent(app, TestRcService.class).setAction(remoteSettings.bindAction);
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, TestRcService.class),
                Robolectric.setupService(TestRcService.class).onBind(bind));
        // These are static registrations on RCServiceAbs, so tearDown must remove them, or they
        // would keep collecting events in later tests.
        RCServiceAbs.addListeners(remote, settings);
        RCServiceAbs.addEpgListener(scan);
        HandlerThread thread = new HandlerThread("remote test");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @After
    public void tearDown() {
        // Clears the static discovery override so it does not carry into the next test.
        TestRcService.discovery = null;
        RCServiceAbs.removeListeners(remote, settings);
        RCServiceAbs.removeEpgListener(scan);
        // box stays null in tests that start none, such as the live-session parse and the
        // unanswering-box tests.
        if (box != null) {
            box.close();
        }
        proxy.close();
    }

    @Test
    public void sharecastPlaysAVideoOnTheBoxThatStreamsItToThePhoneUntilStopped() throws Exception {
        // The address comes from DnsDiscovery before the box starts; startBox retries while the
        // ports at that fixed address are taken.
        box = startBox(SetTopBox.Model.FIBRE, new DnsDiscoveryResult().address());
        RemoteControl remoteControl = new RemoteControl(environment);
        remoteControl.bind(TestRcService.class);
        // waitOnMainFor is used here rather than waitFor because it also runs the main looper's
        // pending tasks while waiting.
        waitOnMainFor(() -> states.contains(ConnectionState.CONNECTED));
        // Only findOffer is answered, with an empty Subscription; every other account call returns
        // null.
        AccountService2 accounts = (AccountService2) Proxy.newProxyInstance(AccountService2.class.getClassLoader(),
                new Class<?>[] {AccountService2.class}, (proxy, method, args) -> "findOffer".equals(method.getName()) ? Subscription.newBuilder().build() : null);
        AppEventListenerRegistry tracking = (AppEventListenerRegistry) Proxy.newProxyInstance(AppEventListenerRegistry.class.getClassLoader(),
                new Class<?>[] {AppEventListenerRegistry.class}, (proxy, method, args) -> null);
        SharecastStreamProvider sharecast = new SharecastStreamProvider(environment, accounts, remoteControl, tracking);
        // The item's file name is checked below among the commands the box received.
        SFRStream stream = sharecast.getVodStreamForItem(VodNCItem.newBuilder().setFilename("movie.ts")
                .setVideoQuality(SFRCommonType.VIDEO_QUALITY.HD).setDuration(5400).build());

        final List<Object> outcome = new CopyOnWriteArrayList<>();
        // Both blocking sharecast calls run on another thread while the test thread drives the
        // main looper; outcome collects both results or the first exception.
        new Thread(() -> {
            try {
                outcome.add(sharecast.getVodStream(stream));
                outcome.add(sharecast.isVodAvailable());
            } catch (Exception e) {
                outcome.add(e);
            }
        }).start();
        // Stops at two results, or at a single result that is an exception.
        waitOnMainFor(() -> outcome.size() == 2 || (outcome.size() == 1 && outcome.get(0) instanceof Exception));
        // The stream token must point at the box's sharecast playlist, and the license key must
        // have been written back onto the item's stream.
        assertTrue(((SFRStream) outcome.get(0)).getToken().endsWith("/sharecast/sharecast1.m3u8"));
        assertEquals("sharecast1-key", stream.getExtra("LICENSE_KEY"));
        assertEquals(true, outcome.get(1));
        // The box must have received a VOD cast start naming movie.ts and also a cast stop.
        assertTrue(box.received.stream().anyMatch(r -> r.startsWith("SessionVODCastStart") && r.contains("movie.ts")));
        assertTrue(box.received.stream().anyMatch(r -> r.startsWith("SessionCastStop")));
    }

    /** The app's remote control service, on the phone side the test gives it (the box found by name unless a test says). */
    public static class TestRcService extends RCServiceAbs {
        /**
         * Static so that context() can read it; null means each discovery call uses a new
         * DnsDiscovery.
         */
        static DeviceDiscovery discovery;

        @Override
        public ConnectionContext createManager() {
            return context();
        }
    }

    @Test
    public void dslBoxFromTheHostsListTakesKeysAndTellsItsState() throws Exception {
        // The DSL box gets a random loopback address and is registered under the hosts list URL's
        // host, where the scan below looks for it.
        box = startBox(SetTopBox.Model.DSL, randomLoopback()).register(proxy, new URL(HostsListRequest.baseUrl).getHost());
        List<HostScanner.Host> hosts = new HostScanner(HostScanner.macPrefixes).loadHosts(new HostsListRequest(context(), 10000, 10000));
        // Exactly one host must come back, and unlike the UPnP box it must not be a legacy device.
        assertEquals(1, hosts.size());
        assertFalse(hosts.get(0).isLegacyDevice());

        DslEvolutionRemote session = new DslEvolutionRemote(context(), hosts.get(0).ip, handler);
        session.start(remote, settings, scan);
        waitFor(() -> states.contains(ConnectionState.CONNECTED));

        session.sendCommand(new RcCommand(RcCommand.RcKeyCode.VOLUME_MORE, RcCommand.RcPressType.RELEASE));
        // One volume-up release moves the box to 55, and that volume must also come back through
        // the settings listener.
        waitFor(() -> box.volume == 55 && volumes.contains(55));
        session.sendText("3");
        waitFor(() -> box.channel == 3);
        // After "3", the latest live session reported through the scan listener must carry channel
        // id 3.
        waitFor(() -> !sessions.isEmpty() && sessions.get(sessions.size() - 1).getLiveSession().getProgramInfo().getChannelId() == 3);
        session.release();
    }

    @Test
    public void aSignedNumberTypedForTheDslBoxSendsNoKeys() throws Exception {
        DslEvolutionRemote session = connectedDslBox();

        session.sendText("-5");
        session.sendText("4");
        // "-5" must send no keys, so the only channel change the box sees comes from "4".
        waitFor(() -> box.channel == 4);
        session.release();
    }

    @Test
    public void aDslBoxThatStopsEchoingCommandsEndsInATimeoutError() throws Exception {
        DslEvolutionRemote session = connectedDslBox();

        // A command waits 3 s (of the test's clock) for its echo: the second one left unanswered ends the link.
        box.echoing = false;
        // Runs up to 40 rounds, each sending a command, sleeping 500 ms and letting 500 ms of
        // looper time pass. That gives up to 20 s of test clock, well past two 3 s echo waits, and
        // the loop ends early once the timeout state appears.
        for (int i = 0; i < 40 && !states.contains(ConnectionState.CONNECTION_ERROR_TIMEOUT); i++) {
            session.sendCommand(new RcCommand(RcCommand.RcKeyCode.VOLUME_MORE, RcCommand.RcPressType.RELEASE));
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Passing the states as the message shows every state seen if the assertion fails.
        assertTrue(states.toString(), states.contains(ConnectionState.CONNECTION_ERROR_TIMEOUT));
        session.release();
    }

    @Test
    public void upnpBoxFromTheHostsListTakesKeys() throws Exception {
        box = startBox(SetTopBox.Model.UPNP, randomLoopback()).register(proxy, new URL(HostsListRequest.baseUrl).getHost());
        List<HostScanner.Host> hosts = new HostScanner(HostScanner.macPrefixes).loadHosts(new HostsListRequest(context(), 10000, 10000));
        // Same hosts-list path as the DSL test, but this box must be reported as a legacy device.
        assertTrue(hosts.get(0).isLegacyDevice());

        // Unlike DslEvolutionRemote, UpnpDslRemote is built without the handler.
        UpnpDslRemote session = new UpnpDslRemote(context(), hosts.get(0).ip);
        session.start(remote, settings, scan);
        waitFor(() -> states.contains(ConnectionState.CONNECTED));

        session.sendCommand(new RcCommand(RcCommand.RcKeyCode.VOLUME_MORE, RcCommand.RcPressType.RELEASE));
        waitFor(() -> box.volume == 55);
        // setVolume must set the box volume directly, and requestVolume(null) must return true.
        session.setVolume(20);
        waitFor(() -> box.volume == 20);
        assertTrue(session.requestVolume(null));
    }

    @Test
    public void aLiveSessionWithoutItsChannelStillTellsItsProgram() throws Exception {
        // The live item has a current program but no channel; parse must still give program info
        // whose emission id comes from EPGId.
        ApplicationSession session = ApplicationSession.parse(new org.json.JSONObject(
                "{\"LiveSession\":{\"SessionName\":\"live\",\"LiveItem\":{\"CurrentProgram\":{\"Name\":\"Le journal\",\"EPGId\":\"42\"}}}}"));
        assertEquals("42", session.getLiveSession().getProgramInfo().getEmissionId());
    }

    @Test
    public void aBoxThatDoesNotAnswerEndsInAConnectionError() throws Exception {
        // No box listens on this random loopback address; either the box error or the
        // invalid-subnet error ends the wait.
        DslEvolutionRemote session = new DslEvolutionRemote(context(), randomLoopback().getHostAddress(), handler);
        session.start(remote, settings, scan);
        waitFor(() -> states.contains(ConnectionState.CONNECTION_ERROR_STB) || states.contains(ConnectionState.CONNECTION_ERROR_INVALID_SUBNET));
    }

    /** The fibre box's address, as the app's DNS discovery finds it. */
    private static class DnsDiscoveryResult implements DeviceDiscovery.DiscoveryListener {
        /**
         * Written by the discovery callback and read by the test thread, so both fields are
         * volatile.
         */
        private volatile InetAddress found;
        private volatile DecoderType type;

        /**
         * Registers with a new DnsDiscovery and waits up to about 15 s (300 × 50 ms) for a device,
         * which must then be of the fibre one box type.
         */
        InetAddress address() throws InterruptedException {
            new DnsDiscovery().registerListener(this);
            waitFor(() -> found != null);
            assertEquals(DecoderType.DECODEUR_FIBRE_ONE_BOX, type);
            return found;
        }

        @Override
        public void onDeviceFound(DecoderType stbtype, InetAddress hostAddress, DeviceDiscovery.DiscoveryMethod method) {
            type = stbtype;
            found = hostAddress;
        }
    }

    /** Starts the DSL box, finds it in the gateway's hosts list and connects to it. */
    private DslEvolutionRemote connectedDslBox() throws Exception {
        box = startBox(SetTopBox.Model.DSL, randomLoopback()).register(proxy, new URL(HostsListRequest.baseUrl).getHost());
        List<HostScanner.Host> hosts = new HostScanner(HostScanner.macPrefixes).loadHosts(new HostsListRequest(context(), 10000, 10000));
        DslEvolutionRemote session = new DslEvolutionRemote(context(), hosts.get(0).ip, handler);
        session.start(remote, settings, scan);
        waitFor(() -> states.contains(ConnectionState.CONNECTED));
        return session;
    }

    /**
     * Retries once a second on BindException, and attempt 60 rethrows, so it makes 61 tries over
     * about 60 s of waiting.
     */
    private static SetTopBox startBox(SetTopBox.Model model, InetAddress address) throws Exception {
        // The fibre box's address is fixed by its name: wait while another run on this machine holds its ports.
        for (int attempt = 0; ; attempt++) {
            try {
                return new SetTopBox(model, address, "settopbox.test");
            } catch (BindException e) {
                if (attempt == 60) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    private static InetAddress randomLoopback() throws Exception {
        Random random = new Random();
        return InetAddress.getByAddress(new byte[] {127, (byte) (100 + random.nextInt(100)), (byte) random.nextInt(250), (byte) (1 + random.nextInt(250))});
    }

    /**
     * Up to 300 rounds of a 50 ms sleep followed by running the main looper's due tasks, about 15
     * s in all, then asserts the condition.
     */
    private static void waitOnMainFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Like waitOnMainFor, but it never runs the main looper, so the condition must be met by
     * background threads alone.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Only state changes are recorded; device found, lost and error events are ignored.
     */
    private final RemoteListener remote = new RemoteListener() {
        @Override
        public void onStateChanged(ConnectionState state) {
            states.add(state);
        }

        @Override
        public void onDeviceFound(String message, DecoderType decoderType) {
        }

        @Override
        public void onDeviceLost(String message, DecoderType decoderType) {
        }

        @Override
        public void onDeviceError(String message, DecoderType decoderType) {
        }
    };

    /**
     * Only volume changes are recorded.
     */
    private final SettingsListener settings = new SettingsListener() {
        @Override
        public void onVolumeChanged(int volume) {
            volumes.add(volume);
        }

        @Override
        public void onMuteChanged(boolean mute) {
        }

        @Override
        public void onPositionChanged(int position) {
        }

        @Override
        public void onPlayingChanged(boolean playing) {
        }

        @Override
        public void onConnectedChanged(boolean connected) {
        }

        @Override
        public void onReadyChanged(boolean ready) {
        }
    };

    private final ScanListener scan = new ScanListener() {
        @Override
        public void onMessage(ApplicationSession session, DecoderType type) {
            // Only messages with a live session are kept, so the last entry in sessions is the
            // latest live state.
            if (session.getLiveSession() != null) {
                sessions.add(session);
            }
        }
    };

    /** The phone's side of the connection, as the app's host adapter gives it: discovery by name, every box accepted. */
    private static ConnectionContext context() {
        return new ConnectionContext() {
            @Override
            public Application getApplication() {
                return RuntimeEnvironment.getApplication();
            }

            @Override
            public DeviceDiscovery getBoxDiscovery() {
                // Uses TestRcService.discovery when a test has set one, otherwise a new
                // DnsDiscovery for each call.
                return listener -> (TestRcService.discovery != null ? TestRcService.discovery : new DnsDiscovery()).registerListener(listener);
            }

            @Override
            public void addListener(ProgressListener listener) {
            }

            @Override
            public void removeListener(ProgressListener listener) {
            }

            @Override
            public void logEvent(RemoteEnums.RemoteEvent event, RemoteEnums.StatusCode status) {
            }

            @Override
            public void startTimer(RemoteEnums.ScanType scanType, long delayMs) {
            }

            @Override
            public void startTimerWithAction(RemoteEnums.ScanType scanType, long delay, RemoteEnums.ErrorType errorType) {
            }

            @Override
            public void logMessage(String msg) {
            }

            // The type, IP and subnet checks all pass, so boxes on loopback addresses are
            // accepted.
            @Override
            public boolean isDeviceOfType(DecoderType type, String deviceName) {
                return true;
            }

            @Override
            public boolean isValidIp(String ip4) {
                return true;
            }

            @Override
            public boolean isValidSubnet(String ip4) {
                return true;
            }

            @Override
            public String getBoxIp() {
                return null;
            }

            @Override
            public String getSubnet() {
                return "127.0.0.1";
            }

            @Override
            public String getMaxHost() {
                return "1";
            }

            @Override
            public boolean isAutoSelect() {
                return true;
            }

            @Override
            public boolean isDebugMode() {
                return false;
            }

            @Override
            public boolean isRemoteEnabled() {
                return false;
            }
        };
    }
}
