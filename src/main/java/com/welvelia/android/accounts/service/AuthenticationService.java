/*
 * Base for the bound service that exposes the account authenticator: onCreate builds the
 * authenticator from this context and the process-wide ServiceLocator provider, and onBind hands
 * out its binder.
 */
package com.welvelia.android.accounts.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.welvelia.android.accounts.SfrAccountAuthenticator;
import com.welvelia.android.accounts.auth2.TokenSource;

import java.io.FileDescriptor;

public abstract class AuthenticationService extends Service {
    protected SfrAccountAuthenticator accountsManager;

    /**
     * Every subclass shares it through getConfig; its token is the same string that
     * AccountManagerStore uses as the main account type.
     */
    protected static TokenSource defaultConfig = new TokenSource() {
        @Override
        public String getToken() {
            return "com.welvelia.android";
        }
    };

    @Override
    public void onCreate() {
        accountsManager = new SfrAccountAuthenticator(this,
                ServiceLocator.getInstance(this));
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = accountsManager.getIBinder();
        try {
            // A RemoteException from the dump is ignored, so the binder is still returned.
            ret.dump(FileDescriptor.out, null);
        } catch (RemoteException e) {
        }
        return ret;
    }

    public static TokenSource getConfig() {
        return defaultConfig;
    }
}
