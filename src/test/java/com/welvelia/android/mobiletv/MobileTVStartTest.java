package com.welvelia.android.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;

import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.tv.root.view.controller.BezelHubScreen;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import servers.StandInServer;
import servers.StandIns;

/**
 * The app's start as the launcher gives it: the application from the manifest, MobileTV as the launcher activity,
 * the start wizard's tutorial, then the hub and news pages with the account page over them (no account is
 * active); and a sfrtv:// link opening its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MobileTVStartTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = StandIns.start(new File("stubs/data"));
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
    }

    @Test
    public void launcherGoesThroughTheWizardToTheHub() {
        Activity activity = launch(null);
        View close = waitFor(activity, R.id.theme_tutorial_close);
        assertNotNull("the start tutorial", close);
        close.performClick();
        assertNotNull("the account page, as no account is active", waitFor(activity, R.id.generic_login_view));
        BezelThemeDelegate pages = ((MobileTV) activity).getBundleHelper();
        assertEquals("/account", pages.getCurrentTag());
        assertTrue(pages.getFragment("/bezel/hublist") instanceof BezelHubScreen);
        assertNotNull(pages.getFragment("/news"));
    }

    @Test
    public void deepLinkOpensItsScreen() {
        Activity activity = launch("sfrtv://alert/epg");
        View close = waitFor(activity, R.id.theme_tutorial_close);
        assertNotNull("the start tutorial", close);
        close.performClick();
        assertNotNull("the guide", waitFor(activity, R.id.timegridview));
        assertEquals("/guide", ((MobileTV) activity).getBundleHelper().getCurrentTag());
    }

    private static Activity launch(String uri) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertTrue(intent.getComponent().getClassName().equals(MobileTV.class.getName()));
        if (uri != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
        }
        return Robolectric.buildActivity(MobileTV.class, intent).setup().get();
    }

    private static View waitFor(Activity activity, int id) {
        for (int i = 0; i < 300; i++) {
            View view = activity.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
            idle(100);
        }
        return null;
    }

    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
