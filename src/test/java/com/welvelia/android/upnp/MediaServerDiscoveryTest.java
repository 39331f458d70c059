package com.welvelia.android.upnp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvelia.android.upnp.didl.ContentDirectoryBrowser;
import com.welvelia.android.upnp.didl.DeviceDiscovery;
import com.welvelia.android.upnp.service.ServiceUrns;
import com.welvelia.android.upnp.service.UpnpServiceBase;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servers.MediaServer;
import servers.StandInServer;

/**
 * Browsing a folder the media server does not have fails, and a NOTIFY lacking NT and USN is ignored (the found,
 * described and browsed server, and its leaving, are shown from MobileTV by MediaCenterScreenTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaServerDiscoveryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer proxy;
    private MediaServer mediaServer;
    private final List<UpnpServiceBase> found = new ArrayList<>();
    private final List<String> gone = new ArrayList<>();

    /**
     * onNotify records the UDN as gone; the last test waits for the media server's UDN here after
     * closing it. AV transport finds are ignored.
     */
    private final DeviceDiscovery.DeviceListener listener = new DeviceDiscovery.DeviceListener() {
        @Override
        public void onNotify(String udn) {
            gone.add(udn);
        }

        @Override
        public void onContentDirectoryFound(UpnpServiceBase svc) {
            found.add(svc);
        }

        @Override
        public void onAvTransportFound(ServiceUrns svc) {
        }
    };

    @Before
    public void startServers() throws Exception {
        // The media server shares one file at the top and a Holidays folder holding two files. The
        // proxy serves the temporary root, which contains shared.
        File shared = folder.newFolder("shared");
        Files.write(new File(shared, "beach.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        File holidays = new File(shared, "Holidays");
        holidays.mkdir();
        Files.write(new File(holidays, "a.jpg").toPath(), new byte[] {1});
        Files.write(new File(holidays, "b.jpg").toPath(), new byte[] {2});
        proxy = new StandInServer(folder.getRoot()).asHttpProxy();
        mediaServer = new MediaServer(shared, "mediaserver.test", "Living room", 60).register(proxy);
    }

    @After
    public void stopServers() {
        // The singleton keeps listeners across tests; without this removal, later tests would
        // still add to this instance's lists.
        DeviceDiscovery.getInstance().removeListener(listener);
        proxy.close();
    }

    @Test(expected = SoapException.class)
    public void browsingAnUnknownFolderFails() throws Exception {
        DeviceDiscovery discovery = DeviceDiscovery.getInstance();
        discovery.addListener(listener);
        discovery.startSearch(null);
        waitFor(() -> !found.isEmpty());
        // No such path was created in the setup, so browse is expected to throw SoapException.
        ContentDirectoryBrowser.getInstance().browse(found.get(0), "no/such/folder");
    }

    @Test
    public void theServerIsFoundUnderATurkishLocale() throws Exception {
        Locale before = Locale.getDefault();
        // Under Turkish rules, lowercasing 'I' gives a dotless ı, so case-insensitive matching
        // that uses the default locale could break. The finally block restores the locale for
        // later tests.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            DeviceDiscovery discovery = DeviceDiscovery.getInstance();
            discovery.addListener(listener);
            discovery.startSearch(null);
            waitFor(() -> !found.isEmpty());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aNotifyWithoutNtOrUsnIsIgnored() throws Exception {
        DeviceDiscovery.getInstance().addListener(listener);
        // the server announces itself until the app hears it, so the app is listening to the group
        for (int i = 0; i < 20 && found.isEmpty(); i++) {
            mediaServer.alive();
            // The real sleep gives the announcement time to arrive, and the idle then runs
            // anything posted to the main looper. That is up to 20 tries, about 5 seconds.
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("announcement heard", !found.isEmpty());
        // A bare alive announcement with only HOST and NTS, sent from a separate socket to the
        // SSDP multicast group and port. The test passes only if discovery still handles the
        // goodbye that comes after it.
        byte[] bare = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNTS: ssdp:alive\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        try (MulticastSocket other = new MulticastSocket()) {
            other.send(new DatagramPacket(bare, bare.length, InetAddress.getByName("239.255.255.250"), 1900));
        }
        // the goodbye that follows is still heard
        mediaServer.close();
        waitFor(() -> gone.contains(mediaServer.getUdn()));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 checks, each with 50 ms of real sleep plus a main-looper idle, so about 5
        // seconds before the final assertion.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
