/*
 * Supplies module-source credentials from the application: the store app id as username, the app
 * key as password and the API version as token, with no modules.
 */
package com.welvelia.android.theme.alerts.module;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleSource;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.theme.alerts.AlertDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Module source backed by the application, which supplies the store app id, app key and API
 * version.
 */
public class AlertInfo implements ModuleSource {

    private static final Logger LOG = LoggerFactory.getLogger(AlertInfo.class);

    /**
     * Read on each getter call, so the values follow the application's current state.
     */
    protected final BaseApplication app;
    protected final AlertDisplay alertView;

    public AlertInfo(final BaseApplication app, final AlertDisplay alertView) {
        this.app = app;
        this.alertView = alertView;
    }

    @Override
    public String getUsername() {
        return app.getStoreAppId();
    }

    @Override
    public String getPassword() {
        return app.getAppKey();
    }

    @Override
    public String getToken() {
        return app.getApiVersion();
    }

    @Override
    public List<Module> getModules(final ApplicationManager applicationManager) {
        // A new empty list on each call, so callers get no modules and can change the list without
        // affecting later calls.
        return new ArrayList<Module>();
    }
}
