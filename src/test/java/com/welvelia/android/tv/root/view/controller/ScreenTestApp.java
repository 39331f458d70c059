/*
 * Supplies an SFRTvApplication whose one working service is getServiceProvider, a dynamic proxy
 * that answers three ServiceProvider methods by name. The event dispatcher it hands out is another
 * proxy whose every method returns null. The feature config is a single MobileTvConfig per
 * application. The remote control is whatever the test assigns to the public field. The other
 * overrides ignore their arguments, return fixed identifiers, or return null.
 */
package com.welvelia.android.tv.root.view.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.mobiletv.MobileTvConfig;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.root.LifecycleDispatcher;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.WifiLockManager;
import com.welvelia.android.tv.root.helpers.ModeStore;
import com.welvelia.android.tv.root.helpers.StateListener;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.cache.TaskExecutor;

import java.lang.reflect.Proxy;

/**
 * The TV application as the screens see it, while the app's own application class is not in the build: its
 * services are the app's feature configuration, the tracking sink (which drops the screens' events) and the remote control a test gives it.
 */
public class ScreenTestApp extends SFRTvApplication {

    /**
     * The service proxy reads this at each getRemoteControl call, so a test may set or replace it
     * after the app exists; until then the call yields null.
     */
    public RemoteControl remoteControl;

    /** The app's feature configuration, as its service manager creates it. */
    private final MobileTvConfig features = new MobileTvConfig();

    /**
     * Every call returns null: void methods do nothing and object-returning ones yield null, but a
     * method with a primitive return type would throw NullPointerException when the proxy unboxes
     * that null.
     */
    private final AppEventListenerRegistry tracking = (AppEventListenerRegistry) Proxy.newProxyInstance(
            AppEventListenerRegistry.class.getClassLoader(), new Class<?>[] {AppEventListenerRegistry.class}, (proxy, method, args) -> null);

    /**
     * Matches on the method name only, so overloads with the same name get the same answer, and
     * every unlisted method returns null. The fields are read when a method is called, not when
     * the proxy is built; for example, getRemoteControl returns whatever remoteControl holds at
     * that moment.
     */
    private final ServiceProvider services = (ServiceProvider) Proxy.newProxyInstance(ServiceProvider.class.getClassLoader(),
            new Class<?>[] {ServiceProvider.class}, (proxy, method, args) -> "getEventDispatcher".equals(method.getName()) ? tracking
                    : "getRemoteControl".equals(method.getName()) ? remoteControl
                    : "getFeatureConfig".equals(method.getName()) ? features : null);

    @Override
    public ServiceProvider getServiceProvider() {
        return services;
    }

    @Override
    public String getAppName() {
        return "sfrtv://tv";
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
    public TaskExecutor getTaskExecutor() {
        return null;
    }

    @Override
    public StateListener triggerMethodOf(Context c) {
        return null;
    }

    @Override
    public String getAppId() {
        return "tv";
    }

    @Override
    public boolean isTvDevice() {
        // Always false, so any code that branches on this takes its non-TV path.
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
    public String getStoreAppId() {
        return null;
    }

    @Override
    public String getAppKey() {
        return null;
    }

    @Override
    public String getApiVersion() {
        return null;
    }

    @Override
    public ApplicationManager getAppController() {
        return null;
    }

    @Override
    public HttpClient getTrackingClient() {
        return null;
    }
}
