/*
 * Proxies HTTP to a StandInServer over stubs/data, adding a theme CDN handler and an init server
 * that reports 1.0 as the latest version. It then builds the Host activity, whose page holds the
 * notifications wizard and four start modules. By idling the main looper and sleeping in turn, the
 * test waits for the splash, then for the tutorial pager to fill from the CDN, then for the host
 * to reset after the start button is tapped. It also checks that the init server got one version
 * request. The proxy is closed after each test.
 */
package com.welvelia.android.mobiletv.settings.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.appmanager.init.AppManagerFinalCheckModule;
import com.welvelia.android.appmanager.init.AppManagerInitialCheckModule;
import com.welvelia.android.appmanager.init.CompatibilityAndVersionModule;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.modules.Module;
import com.welvelia.android.sea.common.ObfuscatedStrings;
import com.welvelia.android.theme.alerts.module.AlertInfo;
import com.welvelia.android.theme.appmanager.AppManagerTask;
import com.welvelia.android.theme.appmanager.dialog.UpdateDialogHandler;
import com.welvelia.android.theme.common.view.fragment.StartController;
import com.welvelia.android.theme.testhost.TestTvApp;
import com.welvelia.android.theme.testhost.TestTvHost;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import servers.InitAppServer;
import servers.StandInServer;
import servers.ThemeCdnServer;

import host.TvApp;

/**
 * The start wizard as the launcher activity builds it (the notifications wizard config and the start modules): the splash,
 * the wizard steps while the modules run against the init server, the tutorial from the theme CDN, then the hand-over to
 * the main screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestTvApp.class)
public class StartWizardTest {

    private StandInServer server;

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void wizardRunsTheModulesShowsTheTutorialAndHandsOverToTheHub() throws Exception {
        // A path relative to the working directory the tests run in.
        File data = new File("stubs/data");
        server = new StandInServer(data).asHttpProxy();
        server.handle("apps.cdn.example", new ThemeCdnServer(new File(data, "apps.cdn.example")));
        Properties settings = new Properties();
        settings.setProperty("latest", "1.0");
        InitAppServer init = new InitAppServer(settings);
        // Requests to the init server's configured host go to this handler, whose versions list
        // the test later counts.
        server.handle(new URL(ObfuscatedStrings.lookup("INITAPP")).getHost(), init);

        // setup drives create, start, post-create and resume; Host's onPostCreate restores the
        // splash along the way.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();

        // the start screen with its splash; the modules run meanwhile (the wizard shows their steps while they last)
        assertNotNull(awaitView(host, R.id.theme_splash_image_center));
        assertEquals("/theme/start", host.getThemeHelper().getCurrentTag());
        // the modules done, the tutorial's pages from the theme CDN; the start button on the last one
        ViewPager pages = (ViewPager) awaitView(host, R.id.theme_tutorial_viewpager);
        // Waits up to 30 seconds of wall time. Each turn runs 100 ms of main-looper time, then
        // sleeps 20 ms so background threads can answer, and the loop ends once the adapter has
        // pages.
        long end = System.currentTimeMillis() + 30000;
        while ((pages.getAdapter() == null || pages.getAdapter().getCount() == 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The CDN data yields two tutorial pages.
        assertEquals(2, pages.getAdapter().getCount());
        // the compatibility module asked the init server about this version
        assertEquals(1, init.versions.size());
        // Moves to the last page and idles so its start button is laid out before the visibility
        // check.
        pages.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View start = host.findViewById(R.id.theme_tutorial_start);
        assertTrue(start.isShown());
        TvApp.tap(start);
        // The same wait pattern, up to 20 seconds, for the host's reset flag after the tap.
        end = System.currentTimeMillis() + 20000;
        while (!host.reset && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("the wizard hands over to the main screens", host.reset);
        // Ends the activity's lifecycle so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    /**
     * Polls for a view that exists and is shown, for up to 30 seconds. On timeout it returns
     * whatever was found last, possibly null or hidden, and leaves the check to the caller.
     */
    private static View awaitView(Activity activity, int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        View view = activity.findViewById(id);
        while ((view == null || !view.isShown()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            view = activity.findViewById(id);
        }
        return view;
    }

    /** The launcher activity's start part: the wizard as the page's only screen, and the start modules. */
    public static class Host extends TestTvHost {
        @Override
        protected void onPageCreated(final TestTvApp app) {
            // The same wizard is registered as the page's only screen and is passed twice to
            // attachModules below.
            final NotificationsWizardConfig wizard = new NotificationsWizardConfig(this, null, true, false);
            themeHelper.register(new KeyHandlingScreen[]{wizard});
            // getModules builds a new list on each call: a preliminary check, a version check with
            // an update dialog bound to this alert view and the manager, a final check in NEVER
            // mode, and the tutorial task. Their labels come from string resources.
            app.attachModules(new AlertInfo(app, wizard) {
                @Override
                public List<Module> getModules(ApplicationManager manager) {
                    List<Module> modules = new ArrayList<>();
                    modules.add(new AppManagerInitialCheckModule(app.getString(R.string.module_label_preliminary_check), false, null));
                    modules.add(new CompatibilityAndVersionModule(app.getString(R.string.module_label_terminal_version_check), true,
                            new UpdateDialogHandler(alertView, manager, true)));
                    modules.add(new AppManagerFinalCheckModule(app.getString(R.string.module_label_wifi_reconnexion),
                            AppManagerFinalCheckModule.FinalCheckMode.NEVER, null));
                    modules.add(new AppManagerTask(app.getString(R.string.tv_tutorial_module_title_init)));
                    return modules;
                }
            }, wizard);
        }

        @Override
        protected void onPostCreate(Bundle savedInstanceState) {
            // Runs after super so the page is built; the start fragment then restores its splash
            // from the saved state, which is null on a first start.
            super.onPostCreate(savedInstanceState);
            ((StartController) themeHelper.getFragment("/theme/start")).restoreSplash(savedInstanceState);
        }
    }
}
