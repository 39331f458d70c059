/*
 * Android service that, in onCreate, sets the inherited accountsManager to an
 * SfrAccountAuthenticator tied to this service, TVAuthenticatorActivity and the ServiceLocator
 * instance, and gives defaultConfig a new AccountsConfig; resetServices replaces only the config.
 */
package com.welvelia.android.auth.accounts.service;

import com.welvelia.android.accounts.SfrAccountAuthenticator;
import com.welvelia.android.accounts.service.ServiceLocator;
import com.welvelia.android.auth.accounts.TVAuthenticatorActivity;
import com.welvelia.android.services.lib.AccountsConfig;
import com.welvelia.android.services.lib.view.activity.SFRServicesAuthenticationService;

public class TvServicesAuthenticationService extends SFRServicesAuthenticationService {

    @Override
    public void onCreate() {
        accountsManager = new SfrAccountAuthenticator(this, TVAuthenticatorActivity.class, ServiceLocator.getInstance(this));
        defaultConfig = new AccountsConfig();
    }

    /**
     * defaultConfig is static, so this gives every instance a fresh shared AccountsConfig, as
     * onCreate does.
     */
    public static void resetServices(){
        // The accountsManager built in onCreate is left as it is.
        defaultConfig = new AccountsConfig();
    }
}
