/*
 * Before handing over to the shared authenticator activity, puts the account type into the bundle
 * and resets the authentication services.
 */
package com.welvelia.android.auth.accounts;

import android.os.Bundle;

import com.welvelia.android.auth.accounts.service.TvServicesAuthenticationService;
import com.welvelia.android.services.lib.view.activity.SFRServicesAuthenticatorActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy sur l'activité de connection mutualisée
 */
public class TVAuthenticatorActivity extends SFRServicesAuthenticatorActivity {

    private static final Logger LOG = LoggerFactory.getLogger(TVAuthenticatorActivity.class);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without saved state a fresh Bundle is made, so the superclass receives the account type
        // extra on every creation.
        Bundle extras = (savedInstanceState == null) ? new Bundle() : savedInstanceState;
        extras.putString("com.welvelia.android.accounts.accountType", "com.welvelia.android");

        // Runs before super.onCreate so the services are reset before the parent activity starts.
        TvServicesAuthenticationService.resetServices();

        super.onCreate(extras);
    }
}
