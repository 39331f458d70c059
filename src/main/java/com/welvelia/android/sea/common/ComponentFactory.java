/*
 * Supplies the SDK's collaborators from one place. The usage, update, init and session managers
 * are built from a context and credentials, while the preference store, session store and init
 * handler are returned without arguments.
 */
package com.welvelia.android.sea.common;

import android.content.Context;

import com.welvelia.android.sea.config.parser.ConfigHandler;
import com.welvelia.android.sea.credentials.Credentials;
import com.welvelia.android.sea.data.session.BaseSessionStore;
import com.welvelia.android.sea.init.InitApp;
import com.welvelia.android.sea.session.SessionTracker;
import com.welvelia.android.sea.update.UpdateApi;
import com.welvelia.android.sea.usage.UsageListener;

public interface ComponentFactory {

    UsageListener getUseAppManager(Context context, Credentials credentials);

    UpdateApi getUpdateAppManager(Context context, Credentials credentials);

    InitApp getInitAppManager(Context context, Credentials credentials);
    
    SessionTracker getSessionManager(Context context, Credentials credentials);
    
    PreferencesStore getStorePreferencesHelper();
    
    BaseSessionStore getSessionHelper();
    
    ConfigHandler getInitAppHandler();

}
