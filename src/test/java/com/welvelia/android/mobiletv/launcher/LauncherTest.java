/*
 * Launches MobileTV signed in, then builds each launcher shortcut activity in turn and takes the
 * intent it started. It checks that the shortcut finished and that the intent resolves to the
 * single-task MobileTV, then hands that intent to the one running MobileTV to see which page it
 * shows. The radio service is bound by hand before any shortcut runs. One StandInServer is started
 * before the class and closed after it.
 */
package com.welvelia.android.mobiletv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.root.background.radio.RadioService;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import servers.StandInServer;

/** Each launcher shortcut opens MobileTV, which shows the shortcut's screen; the shortcut itself closes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
    }

    @Test
    public void eachShortcutOpensItsScreenInMobileTv() {
        MobileTV activity = TvApp.launchSignedIn();
        // Android creates the radio service that the radio page binds to; Robolectric leaves that to the test
        RadioService radio = Robolectric.buildService(RadioService.class).create().get();
        // Binding to RadioService's component name now returns this service's binder, so the radio
        // page gets a working service.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, RadioService.class), radio.onBind(null));
        // Each row pairs a shortcut activity class with the page tag MobileTV should report after
        // receiving that shortcut's intent.
        Object[][] shortcuts = {{EpgLauncher.class, "/guide"}, {RadioLauncher.class, "/radio"}, {RecordsLauncher.class, "/pvr"},
                {ReplayLauncher.class, "/replay/hub"}, {VodLauncher.class, "/vod/hub"}};
        for (Object[] shortcut : shortcuts) {
            // The cast is unchecked because the row holds an Object. setup drives the shortcut
            // through create, start and resume, and the asserts below check that in that time it
            // started MobileTV and finished.
            @SuppressWarnings("unchecked")
            ActivityController<? extends AbstractLauncher> launcher =
                    Robolectric.buildActivity((Class<? extends AbstractLauncher>) shortcut[0]).setup();
            // Takes the intent the shortcut recorded as started, since under Robolectric no
            // activity really launches from it.
            Intent opened = shadowOf(launcher.get()).getNextStartedActivity();
            assertTrue(launcher.get().isFinishing());
            ResolveInfo target = activity.getPackageManager().resolveActivity(opened, 0);
            assertEquals(MobileTV.class.getName(), target.activityInfo.name);
            // MobileTV runs as the single instance of its task, so Android hands it the shortcut's intent
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.activityInfo.launchMode);
            // The same MobileTV instance gets every shortcut's intent in turn, so each tag check
            // reads the page opened by the latest one.
            activity.onNewIntent(opened);
            TvApp.idle(100);
            assertEquals(shortcut[1], activity.getBundleHelper().getCurrentTag());
        }
    }
}
