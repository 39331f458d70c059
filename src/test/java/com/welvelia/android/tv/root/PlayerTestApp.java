/*
 * Builds, on first request, a service registry of dynamic proxies for player code under test: an
 * environment that answers with this application, a storage path under the files directory and a
 * new OkHttpClient; an event registry that drops every call; and a playback controller that hands
 * out one VideoView and one ContentSessionManager made together. Getters the registry does not
 * answer itself fall through to the public map by method name. The remaining application members
 * return null, false or fixed strings, or do nothing.
 */
package com.welvelia.android.tv.root;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.tv.core.ProviderDescriptor;
import com.welvelia.android.tv.exoplayer.ContentSessionManager;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.root.helpers.ModeStore;
import com.welvelia.android.tv.root.helpers.StateListener;
import com.welvelia.android.tv.root.view.VideoView;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.PlayerController;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.cache.TaskExecutor;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The application as the players see it: the registry's playback service (the shared video view and the
 * content session manager), its event sink and the app's environment.
 */
public class PlayerTestApp extends SFRTvApplication {
    /**
     * Built once, on the first getServiceProvider call, and returned on every later call, so the
     * view and session manager inside it stay the same objects.
     */
    private ServiceProvider services;
    /** More of the registry, by getter name, for the players that need it (cast, accounts, passport). */
    public final Map<String, Object> registry = new HashMap<>();

    @Override
    public ServiceProvider getServiceProvider() {
        if (services == null) {
            // Read once and captured, so every getUserInfo call reports the same directory.
            final String storage = getFilesDir().getAbsolutePath();
            // Unlisted environment methods return 0 when declared int and null otherwise; a proxy
            // that returns null for an int result throws NullPointerException at the call, hence
            // the 0.
            final AppContext environment = (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(),
                    new Class<?>[] {AppContext.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getApplication": return PlayerTestApp.this;
                            case "getUserInfo": return AppContext.UserInfo.builder().storagePath(storage).build();
                            // Each getCatalog call creates a new OkHttpClient rather than sharing
                            // one.
                            case "getCatalog": return new OkHttpClient();
                            case "getAppId": return "tests";
                            case "isDebugEnabled": return false;
                            case "getService": return new ProviderDescriptor();
                            default: return method.getReturnType() == int.class ? 0 : null;
                        }
                    });
            // Every call returns null, so posted events go nowhere.
            final AppEventListenerRegistry events = (AppEventListenerRegistry) Proxy.newProxyInstance(
                    AppEventListenerRegistry.class.getClassLoader(), new Class<?>[] {AppEventListenerRegistry.class},
                    (proxy, method, args) -> null);
            // The session manager gets the same event registry and environment that the registry
            // itself exposes.
            final ContentSessionManager sessions = new ContentSessionManager(events, environment);
            final VideoView view = new VideoView(this);
            // getPayload yields the view and getCurrentItem the session manager; isPlaying and
            // isReady both report false, so players see an idle controller.
            final PlayerController playback = (PlayerController) Proxy.newProxyInstance(PlayerController.class.getClassLoader(),
                    new Class<?>[] {PlayerController.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getPayload": return view;
                            case "getCurrentItem": return sessions;
                            case "isPlaying": case "isReady": return false;
                            case "getPlayerType": return PlayerController.PlayerType.DEFAULT;
                            default: return null;
                        }
                    });
            // getService is answered with the environment, as getAppContext is. Any other getter
            // is looked up in registry when it is called, so entries put there after this proxy is
            // built are still seen, and a name with no entry yields null.
            services = (ServiceProvider) Proxy.newProxyInstance(ServiceProvider.class.getClassLoader(),
                    new Class<?>[] {ServiceProvider.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getPlaybackService": return playback;
                            case "getEventDispatcher": return events;
                            case "getAppContext": return environment;
                            case "getService": return environment;
                            default: return registry.get(method.getName());
                        }
                    });
        }
        return services;
    }

    /**
     * Activity binding, readiness and background changes are ignored; the listeners passed in are
     * never called.
     */
    @Override public void setListener(EventListener2 listener) { }
    @Override public void bindActivity(Activity activity, Bundle savedInstanceState) { }
    @Override public void addReadyListener(ReadyListener listener) { }
    @Override public void setBackgrounded(boolean background) { }
    /**
     * Code that asks for the task executor, state listener, Wi-Fi lock, lifecycle dispatcher, mode
     * stores, app controller or tracking client gets null.
     */
    @Override public TaskExecutor getTaskExecutor() { return null; }
    @Override public StateListener triggerMethodOf(Context c) { return null; }
    /**
     * This is the same id the environment proxy returns from getAppId.
     */
    @Override public String getAppId() { return "tests"; }
    @Override public boolean isTvDevice() { return false; }
    @Override public WifiLockManager getWifiLockManager() { return null; }
    @Override public LifecycleDispatcher getLifecycleDispatcher() { return null; }
    @Override public ModeStore getSettingsHelper() { return null; }
    @Override public ModeStore getDeviceHelper() { return null; }
    @Override public String getAppName() { return "sfrtv://tv"; }
    @Override public String getStoreAppId() { return null; }
    @Override public String getAppKey() { return null; }
    @Override public String getApiVersion() { return null; }
    @Override public ApplicationManager getAppController() { return null; }
    @Override public HttpClient getTrackingClient() { return null; }
}
