package com.welvelia.android.mobiletv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A launcher shortcut opens MobileTV on its screen's route and closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LauncherTest {

    @Test
    public void epgShortcutOpensTheGuideInMobileTv() {
        ActivityController<EpgLauncher> launcher = Robolectric.buildActivity(EpgLauncher.class).setup();

        Intent opened = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("/guide", opened.getData().getPath());
        ResolveInfo target = launcher.get().getPackageManager().resolveActivity(opened, 0);
        assertEquals("com.welvelia.android.mobiletv.MobileTV", target.activityInfo.name);
        assertTrue(launcher.get().isFinishing());
    }
}
