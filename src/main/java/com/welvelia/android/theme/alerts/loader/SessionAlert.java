/*
 * Alert loader that answers its base class's hooks from app state: whether alerting is on comes
 * from alerting settings, background state from the stored SIM info, and visibility from whether
 * the app has active screens. The session tracker and update API are fetched lazily as a pair by
 * ensureManagers, which both getters call first. Each alert built from a bundle passes through the
 * configureAlert hook, which does nothing here.
 */
package com.welvelia.android.theme.alerts.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.welvelia.android.alerting.BaseIpAlertLoader;
import com.welvelia.android.alerting.push.PushMessage;
import com.welvelia.android.alerting2.AlertingSettings;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.sea.common.StaticStoreFactoryBase;
import com.welvelia.android.sea.session.SessionTracker;
import com.welvelia.android.sea.update.UpdateApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionAlert extends BaseIpAlertLoader {

    private static final Logger LOG4 = LoggerFactory.getLogger(SessionAlert.class);

    /**
     * Both stay null until ensureManagers runs and are then filled together from one source.
     */
    protected SessionTracker sessionManager = null;
    protected UpdateApi updateAppManager = null;

    public SessionAlert(final int uid) {
        super(uid);
    }

    @Override
    protected boolean isAlertingEnabled(final Context context) {

        return AlertingSettings.isAlertingEnabled(context);
    }

    @Override
    protected boolean isInBackground(final Context context) {
        return AppManagerSettings.getSimCardInfo(context).inBackground;
    }

    @Override
    protected boolean isAppVisible(final Context context) {
        final Context appContext = context.getApplicationContext();
        // Any other application class counts as not visible.
        if (appContext instanceof BaseApplication) {
            final BaseApplication app = (BaseApplication) appContext;
            return app.hasActiveScreens();
        }
        return false;
    }

    protected void ensureManagers() {

        // If either field is null both are fetched again, so the two always come from the same
        // source.
        if ((sessionManager == null) || (updateAppManager == null)) {
            // Uses the loader's own application context, not the context passed to the getters.
            final Context appContext = getApplicationContext();
            if (appContext instanceof BaseApplication) {
                final BaseApplication app = (BaseApplication) appContext;
                sessionManager = app.getSessionManager();
                updateAppManager = app.getUpdateApi();
            } else {
                // Create a StaticStoreFactory to obtain SessionTracker without depending on
                // some way providing session manager
                final StaticStoreFactoryBase factory = new StaticStoreFactoryBase();
                sessionManager = factory.getSessionManager(appContext, null);
                updateAppManager = factory.getUpdateAppManager(appContext, null);
            }
        }
    }

    @Override
    protected String getDefaultTitle() {
        return null;
    }

    /**
     * Each alert built from a bundle goes through {@link #configureAlert} before it is handled.
     */
    @Override
    protected PushMessage createAlert(final Bundle data) {
        final PushMessage alert = super.createAlert(data);
        configureAlert(alert);
        return alert;
    }

    /**
     * Lets a subclass set the display types of an alert; the alert keeps its own types here.
     */
    protected void configureAlert(final PushMessage pMessage) {
    }

    @Override
    protected Uri parseUri(final String uri) {
        return null;
    }

    @Override
    protected SessionTracker getStatsReporter(final Context context) {
        // Despite the method name, the result is the session tracker.
        ensureManagers();
        return sessionManager;
    }

    @Override
    protected UpdateApi getPreferencesHelper(final Context context) {
        ensureManagers();
        return updateAppManager;
    }

}
