/*
 * Builds one instance of each data manager and hands each the hub itself plus the shared
 * AppContext, so managers reach one another through these getters. The constructor first publishes
 * the provider descriptor's endpoints to LoggerHolder, so the static bases are set before any
 * manager exists. It then creates the database helper and finally the managers. The order matters
 * because UniverseSync's constructor calls getAccessManager() on the hub it is given.
 */
package com.welvelia.android.tv.core;

import com.welvelia.android.tv.epg.cache3.WsaeDatabaseHelper;
import com.welvelia.android.tv.e.options.ChannelService;
import com.welvelia.android.tv.e.options.EpgSyncManager;
import com.welvelia.android.tv.replay2.ReplayServiceImpl;
import com.welvelia.android.tv.esg.update.UpdateManager;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.PassportService;

public class ManagerHub {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ManagerHub.class);

    /**
     * Final and shared by every manager; the other collaborators are set once in the constructor,
     * and nothing here reassigns them.
     */
    private final AppContext services;
    private AccountService2 session;

    private AppEventListenerRegistry listener;
    private PassportService settings;

    private UpdateManager universeManager;
    private ChannelService cacheManager;
    private EpgSyncManager syncManager;
    private UniverseSync universeSync;
    private ReplayServiceImpl epgManager;

    private WsaeDatabaseHelper accessManager;

    public ManagerHub(AppEventListenerRegistry listener, AppContext app, AccountService2 session, PassportService settings) {
        this.services = app;

        /* LOGGER */
        LoggerHolder.EpgEndpoints.set(app.getService(ProviderDescriptor.class));

        this.session = session;
        this.listener = listener;
        this.settings = settings;

        /* MANAGERS */
        this.accessManager = new WsaeDatabaseHelper(services.getApplication());
        // Managers receive this hub while it is still under construction, so a manager constructor
        // may only use getters whose fields are already assigned, such as getAccessManager().
        this.universeManager = new UpdateManager(this, app);

        this.cacheManager = new ChannelService(this, app);

        this.syncManager = new EpgSyncManager(this, app);
        // Built after cacheManager because its sync calls getCacheManager() on the hub; its
        // constructor itself only needs the access manager.
        this.universeSync = new UniverseSync(this, app);
        this.epgManager = new ReplayServiceImpl(this, app);
    }

    public AppContext getServices() {
        return services;
    }

    public AccountService2 getSession() {
        return session;
    }

    public AppEventListenerRegistry getListener() {
        return listener;
    }

    public PassportService getSettings() {
        return settings;
    }

    public UpdateManager getUniverseManager() {
        return universeManager;
    }

    public ChannelService getCacheManager() {
        return cacheManager;
    }

    public UniverseSync getUniverseSync() {
        return universeSync;
    }

    public ReplayServiceImpl getEpgManager() {
        return epgManager;
    }

    /**
     * The one WsaeDatabaseHelper on which UniverseSync builds both of its stores.
     */
    public WsaeDatabaseHelper getAccessManager() {
        return accessManager;
    }

}
