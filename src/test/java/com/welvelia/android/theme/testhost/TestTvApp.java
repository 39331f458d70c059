/*
 * Supplies a test Application subclass whose overrides give fixed ids and names, do nothing, or
 * return null. Its service provider is a dynamic proxy that answers every call with an empty
 * value. The module manager and the tracking HTTP client are built on first request and reused
 * after that, while the task executor is a new instance on each call.
 */
package com.welvelia.android.theme.testhost;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.mobiletv.appmanager.ModuleFlags;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.root.LifecycleDispatcher;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.WifiLockManager;
import com.welvelia.android.tv.root.helpers.ModeStore;
import com.welvelia.android.tv.root.helpers.StateListener;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.cache.TaskExecutor;
import com.welvelia.android.util.cache.TaskScheduler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The application part the theme screens use: its routes, module manager and SDK keys. Its services are not
 * built (the app's own application class builds the whole service registry): each service call answers nothing
 * (null, 0, false).
 */
public class TestTvApp extends SFRTvApplication {
    /**
     * Built by the first getTrackingClient call and reused afterwards; reads and writes happen
     * under that method's lock.
     */
    private HttpClient client;

    @Override
    public ServiceProvider getServiceProvider() {
        return nothing(ServiceProvider.class);
    }

    /**
     * Builds a proxy for any interface. A call whose return type is an interface gets another such
     * proxy, so chained calls keep returning objects instead of null. Boolean methods get false,
     * other non-void primitives get a zero, and object, array and void returns get null.
     */
    @SuppressWarnings("unchecked")
    static <T> T nothing(final Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                Class<?> r = method.getReturnType();
                // Checked before the primitive cases; each call returning an interface builds a
                // fresh proxy.
                if (r.isInterface()) {
                    return nothing(r);
                } else if (r == boolean.class) {
                    return false;
                } else if (r.isPrimitive() && r != void.class) {
                    // The boxed zero is chosen by type: 0L for long, 0f for float, 0d for double,
                    // and Integer 0 for every other primitive; void was excluded, so it falls
                    // through to null.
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
        // The app id is the same string that getAppName returns.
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
    public String getStoreAppId() {
        return "tvapp";
    }

    /** The application id, as the app's own application class gives it. */
    @Override
    public String getAppKey() {
        return getPackageName();
    }

    @Override
    public String getApiVersion() {
        return "1.0";
    }

    @Override
    public synchronized ApplicationManager getAppController() {
        // Builds the manager only while the inherited field is still null and both a module source
        // and a module listener exist; otherwise it returns the field as it stands. Because the
        // method is synchronized, two callers cannot build two managers.
        if (applicationManager == null && getModuleSource() != null && getModuleListener() != null) {
            applicationManager = new ModuleFlags(this, getModuleSource(), getTrackingClient(), getModuleConfig(), getModuleStore());
            // The listener is attached right after construction and is the same one whose presence
            // the check above required.
            applicationManager.setListener(getModuleListener());
        }
        return applicationManager;
    }

    @Override
    public synchronized HttpClient getTrackingClient() {
        if (client == null) {
            // The HttpClient is created with this application as its argument.
            client = new HttpClient(this);
        }
        return client;
    }

    @Override
    public TaskExecutor getTaskExecutor() {
        // A new TaskScheduler, built with the argument 1, on every call, so no two callers share
        // an instance.
        return new TaskScheduler(1);
    }
}
