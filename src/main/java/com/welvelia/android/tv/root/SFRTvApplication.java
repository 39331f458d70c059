/*
 * Declares the application-wide services a concrete TV application must supply: a task executor, a
 * per-context StateListener, Wi-Fi locks, the lifecycle dispatcher and two mode stores. It also
 * declares activity binding, ready listeners and the background flag. Multidex installation is the
 * only behaviour implemented here; everything else is abstract.
 */
package com.welvelia.android.tv.root;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.tv.root.helpers.ModeStore;
import com.welvelia.android.tv.root.helpers.StateListener;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.util.cache.TaskExecutor;

/**
 * Common base type for the Android Tv application.
 */
public abstract class SFRTvApplication extends BaseApplication implements ConfigProvider {

    /*
     * Multidex support
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs after super.attachBaseContext because it needs the attached base
        // context, and before onCreate so that secondary dex classes are available before any
        // application code uses them.
        MultiDex.install(this);
    }

    /**
     * @param activity The activity
     * @param savedInstanceState saved state
     */
    public abstract void bindActivity(Activity activity, Bundle savedInstanceState);


    /**
     * Callback registered through addReadyListener; the subclass decides when onReady fires.
     */
    public interface ReadyListener
    {
        void onReady();
    }

    public abstract void addReadyListener(ReadyListener listener);

    public abstract void setBackgrounded(boolean background);

    /**
     * Overrides the BaseApplication declaration and keeps it abstract for subclasses.
     */
    @Override
    public abstract TaskExecutor getTaskExecutor();

    public abstract StateListener triggerMethodOf(Context c);

    public abstract String getAppId();

    public abstract boolean isTvDevice();

    public abstract WifiLockManager getWifiLockManager();

    public abstract LifecycleDispatcher getLifecycleDispatcher();

    public abstract ModeStore getSettingsHelper();

    public abstract ModeStore getDeviceHelper();
}
