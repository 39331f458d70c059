package com.welvelia.android.upnp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvelia.android.upnp.didl.ContentDirectoryBrowser;
import com.welvelia.android.upnp.didl.DeviceDiscovery;
import com.welvelia.android.upnp.service.ServiceUrns;
import com.welvelia.android.upnp.service.UpnpServiceBase;

import java.io.File;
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
 * Browsing a folder the media server does not have fails (the found, described and browsed server, and its leaving, are
 * shown from MobileTV by MediaCenterScreenTest).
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
        DeviceDiscovery.getInstance().removeListener(listener);
        proxy.close();
    }

    @Test(expected = SoapException.class)
    public void browsingAnUnknownFolderFails() throws Exception {
        DeviceDiscovery discovery = DeviceDiscovery.getInstance();
        discovery.addListener(listener);
        discovery.startSearch(null);
        waitFor(() -> !found.isEmpty());
        ContentDirectoryBrowser.getInstance().browse(found.get(0), "no/such/folder");
    }

    @Test
    public void theServerIsFoundUnderATurkishLocale() throws Exception {
        Locale before = Locale.getDefault();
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

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
