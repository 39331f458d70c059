package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.root.R;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import servers.SetTopBox;

/**
 * In a home without the fibre box (the pom runs this class alone, its JVM resolving names from hosts-without-fibre-box),
 * MobileTV's companion finds an STB7 box by the name its mDNS service answers under, and shows the code's "not
 * supported" screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionStb7HomeTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        CompanionScreenTest.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        CompanionScreenTest.stopStandIns();
    }

    @Test
    public void anStb7BoxFoundByItsServiceNameGetsTheNotSupportedScreen() throws Exception {
        try (SetTopBox box = new SetTopBox(SetTopBox.Model.STB7, InetAddress.getByName("127.0.0.43"), "settopbox.stb7");
                AutoCloseable mdns = mdnsResponder("STB7 salon", box.address)) {
            TvApp.onWifi();
            MobileTV activity = TvApp.launch(null);
            assertNotNull(TvApp.waitFor(activity, R.id.generic_login_view));
            TvApp.open(activity, "/companion/tab_controller", null);
            String notSupported = activity.getString(R.string.companion_stb7_not_supported_yet_message);
            CompanionScreenTest.waitFor(activity, () -> {
                View message = activity.findViewById(R.id.companion_stb_teasing_message);
                return message != null && message.isShown() && notSupported.contentEquals(((TextView) message).getText());
            });
            assertTrue(box.received.stream().anyMatch(r -> r.startsWith("GetVersions")));
        }
    }

    /**
     * The home network's mDNS, as the phone's NSD service hears it: a box's _ws._tcp. service under this name answers
     * each of the app's searches once and resolves to its address, until closed.
     */
    private static AutoCloseable mdnsResponder(String name, InetAddress address) {
        ShadowNsdManager mdns = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
        Set<Object> answered = new HashSet<>();
        Timer network = new Timer("mDNS", true);
        network.schedule(new TimerTask() {
            @Override
            public void run() {
                NsdServiceInfo service = new NsdServiceInfo();
                service.setServiceName(name);
                service.setServiceType("_ws._tcp.");
                try {
                    for (NsdManager.DiscoveryListener search : copy(mdns.getDiscoveryListeners("_ws._tcp."))) {
                        if (answered.add(search)) {
                            search.onServiceFound(service);
                        }
                    }
                    for (NsdManager.ResolveListener resolve : copy(mdns.getResolveListeners(service))) {
                        if (answered.add(resolve)) {
                            service.setHost(address);
                            service.setPort(7682);
                            resolve.onServiceResolved(service);
                        }
                    }
                } catch (RuntimeException listenersChangedMeanwhile) {
                    // the app searched again while the network answered: the next round answers it
                }
            }
        }, 0, 50);
        return network::cancel;
    }

    private static <T> List<T> copy(List<T> listeners) {
        return listeners == null ? new ArrayList<T>() : new ArrayList<T>(listeners);
    }
}
