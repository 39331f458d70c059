/*
 * Builds the Host activity, whose page takes its screens from the theme's ScreenFactory, with HTTP
 * proxied to a StandInServer over stubs/data. One test navigates through every route in ROUTES on
 * the same activity and checks that each becomes the current tag with a fragment behind it. The
 * other test stores one channel, turns alerting off and checks that the alert page shows that
 * channel's box disabled. The proxy is closed after each test.
 */
package com.welvelia.android.theme.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.welvelia.android.alerting2.AlertingSettings;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.profile.model.Channel;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.ScreenFactory;
import com.welvelia.android.theme.testhost.TestTvApp;
import com.welvelia.android.theme.testhost.TestTvHost;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servers.StandInServer;
import servers.ThemeCdnServer;

/** Each help and theme screen of the theme's screen factory opens from its route. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestTvApp.class)
public class HelpScreensTest {

    /**
     * Thirteen routes, visited in this order on a single activity.
     */
    private static final String[] ROUTES = {"/theme/version", "/theme/support", "/theme/prefs", "/theme/security",
            "/theme/applis", "/theme/alert", "/theme/licences_googleplay_services", "/theme/legacy", "/theme/licensing",
            "/theme/webview", "/theme/reinit", "/theme/tutorial", "/theme/nps"};

    private StandInServer server;

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void eachHelpScreenOpensFromItsRoute() throws Exception {
        File data = new File("stubs/data");
        server = new StandInServer(data).asHttpProxy();
        // Only this test adds the CDN handler; the alert page test runs without it.
        server.handle("apps.cdn.example", new ThemeCdnServer(new File(data, "apps.cdn.example")));
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TestTvApp app = (TestTvApp) host.getApplication();
        for (String route : ROUTES) {
            // Navigation goes through the app's data bus, and 500 ms of main-looper time lets the
            // screen change before the tag and fragment checks.
            app.getDataBus().navigate(route);
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            assertEquals(route, host.getThemeHelper().getCurrentTag());
            assertNotNull(route, host.getThemeHelper().getFragment(route));
        }
    }

    @Test
    public void channelBoxesStayOffWhileAlertingIsOff() throws Exception {
        server = new StandInServer(new File("stubs/data")).asHttpProxy();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        TestTvApp app = (TestTvApp) host.getApplication();
        ArrayList<Channel> channels = new ArrayList<>();
        channels.add(new Channel("NEWS", true, "news", "Les actualites", false));
        // One channel is stored before the page opens, so the layout holds exactly one box.
        StaticStoreFactory.getInstance().getStorePreferencesHelper().setChannels(app, channels);
        // With alerting off, that one box must be disabled.
        AlertingSettings.setAlertingEnabled(app, false);
        app.getDataBus().navigate("/theme/alert");
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        ViewGroup boxes = (ViewGroup) host.findViewById(R.id.theme_notification_channel_layout);
        assertEquals(1, boxes.getChildCount());
        assertFalse(boxes.getChildAt(0).isEnabled());
    }

    /** The launcher activity's page with the theme's screen factory. */
    public static class Host extends TestTvHost {
        @Override
        protected void onPageCreated(TestTvApp app) {
            // Routes resolve to the screens this factory makes for the host.
            themeHelper.setProvider(new ScreenFactory(this));
        }
    }
}
