package com.welvelia.android.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.common.navigation.BackStack;
import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.modules.ModuleListener;
import com.welvelia.android.modules.ModuleSource;
import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.init.InitApp;
import com.welvelia.android.sea.session.SessionTracker;
import com.welvelia.android.sea.update.UpdateApi;
import com.welvelia.android.util.cache.TaskExecutor;
import com.welvelia.android.util.storage.StorageListener;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Base of the application: it keeps the navigation router (the data bus) with its back stack,
 * the start modules and their manager, the activities that are on screen, and hands out the
 * session tracker and the update and init managers of the store factory.
 */
public abstract class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks, StorageListener {

    /** Built by getAppController once the modules are attached. */
    protected ApplicationManager applicationManager;

    /** The application's navigation router, with its back stack. */
    protected NavigationRouter dataBus;

    private ModuleSource moduleSource;

    private ModuleListener moduleListener;

    private final Set<Activity> activeActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    @Override
    public void onCreate() {
        super.onCreate();
        getDataBus();
    }

    /** The base URI of the application's routes. */
    public abstract String getAppName();

    public abstract String getStoreAppId();

    public abstract String getAppKey();

    public abstract String getApiVersion();

    public abstract ApplicationManager getAppController();

    public abstract HttpClient getTrackingClient();

    public abstract TaskExecutor getTaskExecutor();

    /**
     * Called when the application comes to the foreground (true) or leaves it (false).
     */
    public void onAppForeground(boolean foreground) {
    }

    @Override
    public void onExternalStorageAvailable() {
    }

    @Override
    public void onExternalStorageUnavailable() {
    }

    public synchronized NavigationRouter getDataBus() {
        if (dataBus == null) {
            dataBus = new NavigationRouter(this);
            dataBus.setStack(new BackStack());
        }
        return dataBus;
    }

    public NavigationRouter getNavigator() {
        return getDataBus();
    }

    public BackStack getBackStack() {
        return getDataBus().getStack();
    }

    /**
     * Asked by the router before it pushes a route on the back stack: every route is kept.
     */
    public boolean handleNavigation(String route, Bundle args) {
        return true;
    }

    /**
     * Attaches the start modules and their listener. Once the activity that attached them is up
     * (after its creation), the manager is marked mounted, which tells the listener the start
     * screens are shown, and is started once.
     */
    public void attachModules(ModuleSource source, ModuleListener listener) {
        this.moduleSource = source;
        this.moduleListener = listener;
        final ApplicationManager manager = getAppController();
        if (manager != null) {
            manager.setListener(listener);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    manager.setMounted(true);
                    if (manager.getState() == Thread.State.NEW) {
                        manager.start();
                    }
                }
            });
        }
    }

    public ModuleSource getModuleSource() {
        return moduleSource;
    }

    public ModuleListener getModuleListener() {
        return moduleListener;
    }

    public SessionTracker getModuleConfig() {
        return getSessionManager();
    }

    public InitApp getModuleStore() {
        return StaticStoreFactory.getInstance().getInitAppManager(this, moduleSource);
    }

    public SessionTracker getSessionManager() {
        return StaticStoreFactory.getInstance().getSessionManager(this, moduleSource);
    }

    public UpdateApi getUpdateApi() {
        return StaticStoreFactory.getInstance().getUpdateAppManager(this, moduleSource);
    }

    /**
     * Clears the stored store settings, and the stored credentials too when dropCredentials is
     * true.
     */
    public void resetData(boolean dropCredentials) {
        final PreferencesStore store = StaticStoreFactory.getInstance().getStorePreferencesHelper();
        store.resetStoreSettings(this);
        if (dropCredentials) {
            store.clearAgsCredentials(this);
        }
    }

    /**
     * Marks an activity as on screen or not; the application is in the foreground while one is.
     */
    public void setActivityActive(Activity activity, boolean active) {
        final boolean wasActive = hasActiveScreens();
        synchronized (activeActivities) {
            if (active) {
                activeActivities.add(activity);
            } else {
                activeActivities.remove(activity);
            }
        }
        if (wasActive != hasActiveScreens()) {
            onAppForeground(!wasActive);
        }
    }

    public boolean hasActiveScreens() {
        synchronized (activeActivities) {
            return !activeActivities.isEmpty();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        setActivityActive(activity, true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        setActivityActive(activity, false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        setActivityActive(activity, false);
    }
}
