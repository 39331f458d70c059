package com.welvelia.android.mobiletv.settings.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.appmanager.init.AppManagerFinalCheckModule;
import com.welvelia.android.appmanager.init.AppManagerInitialCheckModule;
import com.welvelia.android.appmanager.init.CompatibilityAndVersionModule;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.root.LifecycleDispatcher;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.WifiLockManager;
import com.welvelia.android.tv.root.helpers.ModeStore;
import com.welvelia.android.tv.root.helpers.StateListener;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.appmanager.ModuleFlags;
import com.welvelia.android.modules.Module;
import com.welvelia.android.sea.common.ObfuscatedStrings;
import com.welvelia.android.theme.alerts.module.AlertInfo;
import com.welvelia.android.theme.appmanager.AppManagerTask;
import com.welvelia.android.theme.appmanager.dialog.UpdateDialogHandler;
import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.common.view.ViewCallbacks;
import com.welvelia.android.theme.common.view.fragment.StartController;
import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.helper.TvBundleHelper;
import com.welvelia.android.util.cache.TaskExecutor;
import com.welvelia.android.util.cache.TaskScheduler;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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

/**
 * The start wizard as the launcher activity builds it (the notifications wizard config and the start modules): the splash,
 * the wizard steps while the modules run against the init server, the tutorial from the theme CDN, then the hand-over to
 * the main screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartWizardTest.App.class)
public class StartWizardTest {

    private StandInServer server;

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void wizardRunsTheModulesShowsTheTutorialAndHandsOverToTheHub() throws Exception {
        File data = new File("stubs/data");
        server = new StandInServer(data).asHttpProxy();
        server.handle("apps.cdn.example", new ThemeCdnServer(new File(data, "apps.cdn.example")));
        Properties settings = new Properties();
        settings.setProperty("latest", "1.0");
        InitAppServer init = new InitAppServer(App.KEY, settings);
        server.handle(new URL(ObfuscatedStrings.lookup("INITAPP")).getHost(), init);

        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();

        // the start screen with its splash; the modules run meanwhile (the wizard shows their steps while they last)
        assertNotNull(awaitView(host, R.id.theme_splash_image_center));
        assertEquals("/theme/start", host.themeHelper.getCurrentTag());
        // the modules done, the tutorial's pages from the theme CDN; the start button on the last one
        ViewPager pages = (ViewPager) awaitView(host, R.id.theme_tutorial_viewpager);
        long end = System.currentTimeMillis() + 30000;
        while ((pages.getAdapter() == null || pages.getAdapter().getCount() == 0) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(2, pages.getAdapter().getCount());
        // the compatibility module asked the init server about this version
        assertEquals(1, init.versions.size());
        pages.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View start = host.findViewById(R.id.theme_tutorial_start);
        assertTrue(start.isShown());
        start.performClick();
        end = System.currentTimeMillis() + 20000;
        while (!host.reset && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("the wizard hands over to the main screens", host.reset);
        controller.pause().stop().destroy();
    }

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

    /** The launcher activity's start part: the theme page with the wizard as its only screen, and the start modules. */
    public static class Host extends AppCompatActivity implements ThemeHost, ViewCallbacks {
        volatile boolean reset;
        private BezelThemeDelegate themeHelper;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            App app = (App) getApplication();
            themeHelper = TvBundleHelper.createPage(this, savedInstanceState, R.id.main_content, true);
            setContentView(R.layout.main);
            final NotificationsWizardConfig wizard = new NotificationsWizardConfig(this, null, true, false);
            themeHelper.register(new KeyHandlingScreen[]{wizard});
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
            themeHelper.onCreate(savedInstanceState);
            ((StartController) themeHelper.getFragment("/theme/start")).restoreSplash(savedInstanceState);
            super.onPostCreate(savedInstanceState);
        }

        @Override
        public BezelThemeDelegate getThemeHelper() {
            return themeHelper;
        }

        @Override
        public Activity getActivity() {
            return this;
        }

        @Override
        public void onResult(int resultCode) {
        }

        @Override
        public void logEvent(int code, String category, String action) {
        }

        @Override
        public boolean isReady() {
            return reset;
        }

        @Override
        public void setBusy(boolean busy) {
        }

        @Override
        public void reset() {
            reset = true;
        }
    }

    /**
     * The application part the start screens use: its routes, module manager and SDK keys. Its services are not
     * built: each service call answers nothing (null, 0, false).
     */
    public static class App extends SFRTvApplication {
        private HttpClient client;

        @Override
        public ServiceProvider getPlaybackQueue() {
            return nothing(ServiceProvider.class);
        }

        @SuppressWarnings("unchecked")
        static <T> T nothing(final Class<T> type) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    Class<?> r = method.getReturnType();
                    if (r.isInterface()) {
                        return nothing(r);
                    } else if (r == boolean.class) {
                        return false;
                    } else if (r.isPrimitive() && r != void.class) {
                        return r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : r == double.class ? (Object) 0d : (Object) 0;
                    }
                    return null;
                }
            });
        }

        @Override
        public void setListener(EventListener2 listener) {
        }

        @Override
        public void bindActivity(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void addReadyListener(ReadyListener listener) {
        }

        @Override
        public void setBackgrounded(boolean background) {
        }

        @Override
        public StateListener triggerMethodOf(Context c) {
            return null;
        }

        @Override
        public String getAppId() {
            return getAppName();
        }

        @Override
        public boolean isTvDevice() {
            return false;
        }

        @Override
        public WifiLockManager getWifiLockManager() {
            return null;
        }

        @Override
        public LifecycleDispatcher getLifecycleDispatcher() {
            return null;
        }

        @Override
        public ModeStore getSettingsHelper() {
            return null;
        }

        @Override
        public ModeStore getDeviceHelper() {
            return null;
        }

        @Override
        public String getAppName() {
            return "sfrtv://main";
        }

        @Override
        public String getServerUrl() {
            return "tvapp";
        }

        static final String KEY = "0123456789abcdef";

        @Override
        public String getAppKey() {
            return KEY;
        }

        @Override
        public String getApiVersion() {
            return "1.0";
        }

        @Override
        public synchronized ApplicationManager getAppController() {
            if (applicationManager == null && getModuleSource() != null && getModuleListener() != null) {
                applicationManager = new ModuleFlags(this, getModuleSource(), getTrackingClient(), getModuleConfig(), getModuleStore());
                applicationManager.setListener(getModuleListener());
            }
            return applicationManager;
        }

        @Override
        public synchronized HttpClient getTrackingClient() {
            if (client == null) {
                client = new HttpClient(this);
            }
            return client;
        }

        @Override
        public TaskExecutor getStatsReporter() {
            return new TaskScheduler(1);
        }
    }
}
