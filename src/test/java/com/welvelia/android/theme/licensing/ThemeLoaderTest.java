/*
 * Runs one Robolectric test in which a StandInServer acts as an HTTP proxy and hands one host to a
 * ThemeCdnServer that reads files under stubs/data. A ThemeLoader is then driven through its
 * listener callbacks. Every listener writes into one shared AtomicReference, and await polls that
 * reference while draining the main looper, so callbacks posted to the main thread get to run. The
 * tutorial is loaded first, then its items. The splash and the applications are each prefetched
 * and then requested again in loops until a result of the expected type arrives.
 */
package com.welvelia.android.theme.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welvelia.android.theme.common.view.data.PromoteData;
import com.welvelia.android.theme.common.view.data.SplashData;
import com.welvelia.android.theme.common.view.data.TutorialData;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.StandInServer;
import servers.ThemeCdnServer;

/** The theme CDN client fetches the tutorial, the splash and the promoted apps from the CDN stand-in and gives them to the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThemeLoaderTest {

    private StandInServer server;

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void tutorialSplashAndPromotedAppsComeFromTheCdn() throws Exception {
        // A relative path, resolved against the working directory of the test run; the CDN handler
        // serves the subfolder named after its host.
        File data = new File("stubs/data");
        server = new StandInServer(data).asHttpProxy();
        server.handle("apps.cdn.example", new ThemeCdnServer(new File(data, "apps.cdn.example")));
        Application app = RuntimeEnvironment.getApplication();
        ThemeLoader loader = new ThemeLoader(app);

        // Holds the last callback result: a list on success, or the string "failure" or
        // "finished"; null means nothing has arrived yet, which is the condition await waits on.
        final AtomicReference<Object> result = new AtomicReference<>();
        ThemeLoader.TutorialListener tutorial = new ThemeLoader.TutorialListener() {
            public void onFailure() { result.set("failure"); }
            public void onTutorialsLoaded(List<TutorialData> items) { result.set(items); }
            public void onFinished() { result.set("finished"); }
        };
        loader.loadTutorial(tutorial);
        // In this run loadTutorial reports through onFinished, so the expected value is the string
        // rather than a list.
        assertEquals("finished", await(result));
        // Reset to null so that await waits for the next callback instead of returning the old
        // value at once.
        result.set(null);
        loader.loadTutorialItems(tutorial);
        List<?> pages = (List<?>) await(result);
        assertEquals(2, pages.size());
        // sorted by their order: the welcome page (a background layer) first, then the guide (a foreground layer)
        assertTrue(new File(URI.create(((TutorialData) pages.get(0)).getPrimaryText())).getName().endsWith("welcome.png"));
        assertTrue(new File(URI.create(((TutorialData) pages.get(1)).getSecondaryText())).isFile());

        loader.prefetchSplash();
        result.set(null);
        // One deadline is shared by the splash loop and the applications loop, so together they
        // get at most 20 seconds after the tutorial steps.
        final long end = System.currentTimeMillis() + 20000;
        // The prefetch may not have finished yet, so each pass asks again; a "failure" result or
        // an await timeout just leads to another pass, until a SplashData arrives or the deadline
        // passes.
        while (System.currentTimeMillis() < end && !(result.get() instanceof SplashData)) {
            result.set(null);
            loader.loadSplash(new ThemeLoader.SplashListener() {
                public void onFailure() { result.set("failure"); }
                public void onSplashLoaded(SplashData splash) { result.set(splash); }
            });
            await(result);
        }
        SplashData splash = (SplashData) result.get();
        assertNotNull(splash);
        assertTrue(new File(URI.create(splash.getTitle())).isFile());

        loader.prefetchApplications();
        result.set(null);
        // Same retry pattern as the splash loop, ending on the first List result or at the shared
        // deadline.
        while (System.currentTimeMillis() < end && !(result.get() instanceof List)) {
            result.set(null);
            loader.loadApplications(new ThemeLoader.ApplicationListener() {
                public void onFailure() { result.set("failure"); }
                public void onApplicationsLoaded(List<PromoteData> apps) { result.set(apps); }
            });
            await(result);
        }
        List<?> apps = (List<?>) result.get();
        // this app is left out of its own promotion list; the others by their order
        assertEquals(2, apps.size());
        assertEquals("Cloud", ((PromoteData) apps.get(0)).getName());
    }

    /**
     * Polls every 20 ms for up to 20 s and idles the Robolectric main looper on each pass so that
     * posted callbacks run; returns whatever is set, which is null on timeout.
     */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }
}
