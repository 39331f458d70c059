package com.welvelia.android.services.lib.view.activity;

import com.welvelia.android.accounts.SfrAccountAuthenticator;
import com.welvelia.android.accounts.service.AuthenticationService;
import com.welvelia.android.accounts.service.ServiceLocator;
import com.welvelia.android.services.lib.AccountsConfig;

public class SFRServicesAuthenticationService extends AuthenticationService {


    @Override
    public void onCreate() {
        // The authenticator is given this package's activity class and the ServiceLocator for this
        // context; AccountsConfig supplies the defaults.
        accountsManager = new SfrAccountAuthenticator(this, SFRServicesAuthenticatorActivity.class, ServiceLocator.getInstance(this));
        defaultConfig = new AccountsConfig();
    }

}
