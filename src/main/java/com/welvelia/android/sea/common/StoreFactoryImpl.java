/*
 * Real ComponentFactory, created lazily as a single shared instance. Most getters return the
 * shared instance of a concrete component, passing context and credentials on to those that take
 * them. getInitAppHandler is the exception: it builds a new ConfigXmlHandler on each call.
 */
package com.welvelia.android.sea.common;

import android.content.Context;

import com.welvelia.android.sea.config.parser.ConfigHandler;
import com.welvelia.android.sea.config.parser.ConfigXmlHandler;
import com.welvelia.android.sea.credentials.Credentials;
import com.welvelia.android.sea.data.session.BaseSessionStore;
import com.welvelia.android.sea.data.session.SessionManager;
import com.welvelia.android.sea.init.InitApp;
import com.welvelia.android.sea.init.InitAppImpl;
import com.welvelia.android.sea.update.UpdateApi;
import com.welvelia.android.sea.update.UpdateClient;
import com.welvelia.android.sea.usage.UsageListener;
import com.welvelia.android.sea.usage.UsageReporter;

/**
 * This implementation is called by reflection from StaticStoreFactory.
 */
public class StoreFactoryImpl implements ComponentFactory {
	private static StoreFactoryImpl instance;

    public static ComponentFactory getInstance() {
        // The class lock makes check-and-create one step, so only one instance is built even with
        // concurrent callers.
        synchronized (StoreFactoryImpl.class) {
            if (instance == null) {
                instance = new StoreFactoryImpl();
            }
            return instance;
        }
    }

    @Override
    public PreferencesStore getStorePreferencesHelper() {
        return StorePreferencesHelper.getInstance();
    }

	@Override
    public BaseSessionStore getSessionHelper() {
        return SessionManager.getInstance();
    }

    @Override
    public UpdateApi getUpdateAppManager(final Context context, final Credentials credentials) {
        // Passes context and credentials to UpdateClient.getInstance; what it does with them on
        // later calls is decided there.
        return UpdateClient.getInstance(context, credentials);
    }

    @Override
    public com.welvelia.android.sea.session.SessionTracker getSessionManager(final Context context, final Credentials credentials) {
        return com.welvelia.android.sea.session.SessionTrackerImpl.getInstance(context, credentials);
    }

    @Override
    public InitApp getInitAppManager(final Context context, final Credentials credentials) {
        return InitAppImpl.getInstance(context, credentials);
    }

    @Override
    public ConfigHandler getInitAppHandler() {
        // Unlike the other getters, returns a new handler on each call rather than a shared
        // instance.
        return new ConfigXmlHandler();
    }

    @Override
    public UsageListener getUseAppManager(final Context context, final Credentials credentials) {
        return UsageReporter.getInstance(context, credentials);
	}

}
