/*
 * A minimal application that hands the data sources a given service registry and answers every
 * other override with a fixed name, a null or a no-op, together with a helper that pumps the
 * Robolectric main looper until an asynchronous callback has filled an AtomicReference. Tests wrap
 * a proxied ServiceProvider in it, pass it to a repository, start a load whose callback writes the
 * reference, then block on await before asserting.
 */
package com.welvelia.android.tv.root.data.account;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.root.LifecycleDispatcher;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.WifiLockManager;
import com.welvelia.android.tv.root.helpers.ModeStore;
import com.welvelia.android.tv.root.helpers.StateListener;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.cache.TaskExecutor;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Assert;
import org.robolectric.Shadows;

/** The application as the screens' data sources see it: only its service registry. */
class ServicesApp extends SFRTvApplication {
    /**
     * The registry given at construction; getServiceProvider returns this same object on every
     * call.
     */
    private final ServiceProvider services;

    ServicesApp(ServiceProvider services) {
        this.services = services;
    }

    @Override public ServiceProvider getServiceProvider() { return services; }
    /**
     * Listener, activity binding, ready and background calls are accepted and dropped, so nothing
     * registered through them is ever called back.
     */
    @Override public void setListener(EventListener2 listener) { }
    @Override public void bindActivity(Activity activity, Bundle savedInstanceState) { }
    @Override public void addReadyListener(ReadyListener listener) { }
    @Override public void setBackgrounded(boolean background) { }
    /**
     * Collaborators the tests do not drive come back as null, so a code path that dereferences one
     * fails with a NullPointerException.
     */
    @Override public TaskExecutor getTaskExecutor() { return null; }
    @Override public StateListener triggerMethodOf(Context c) { return null; }
    /**
     * getAppId and getAppName both answer "tests".
     */
    @Override public String getAppId() { return "tests"; }
    @Override public boolean isTvDevice() { return false; }
    @Override public WifiLockManager getWifiLockManager() { return null; }
    @Override public LifecycleDispatcher getLifecycleDispatcher() { return null; }
    @Override public ModeStore getSettingsHelper() { return null; }
    @Override public ModeStore getDeviceHelper() { return null; }
    @Override public String getAppName() { return "tests"; }
    @Override public String getStoreAppId() { return null; }
    @Override public String getAppKey() { return null; }
    @Override public String getApiVersion() { return null; }
    @Override public ApplicationManager getAppController() { return null; }
    @Override public HttpClient getTrackingClient() { return null; }

    /** Runs the main looper until a load's callback has delivered (the loads post their results to it). */
    static <T> T await(AtomicReference<T> value) throws InterruptedException {
        // The deadline is wall-clock time, 30 000 ms after the call.
        long end = System.currentTimeMillis() + 30000;
        // A null value means no answer yet, so a callback that delivers null never ends the wait.
        // Each turn runs the queued main-looper tasks, then sleeps 10 ms to let background work
        // post more; an answer posted after about 200 ms ends the loop after some 20 turns.
        while (value.get() == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test once the deadline passes with the reference still empty.
        Assert.assertNotNull("no answer within 30 s", value.get());
        return value.get();
    }
}
