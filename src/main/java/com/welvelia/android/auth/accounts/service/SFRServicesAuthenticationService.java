package com.welvelia.android.auth.accounts.service;

import com.welvelia.android.accounts.AccountAuthenticator;
import com.welvelia.android.accounts.service.AuthenticationConfig;
import com.welvelia.android.accounts.service.AuthenticationService;
import com.welvelia.android.auth.accounts.SFRServicesAuthenticatorActivity;
import com.welvelia.android.logging.AppConfig;
import com.welvelia.android.logging.AppLog;

import org.a.b_2;
import org.a.c_2;

/**
 * Authentication service
 */
public class SFRServicesAuthenticationService extends AuthenticationService {

    /**
     * Debug Logger
     */
    private static final b_2 log = c_2.a(SFRServicesAuthenticationService.class);

    /**
     * Fills the inherited authenticator field once per service instance. The authenticator is
     * bound to SFRServicesAuthenticatorActivity and to the configuration read from this service's
     * context.
     */
    @Override
    public void onCreate() {

        if (AppConfig.DEBUG) {
            AppLog.info(log, "onCreate ");
        }

        // Create authenticator
        authenticator = new AccountAuthenticator(this, SFRServicesAuthenticatorActivity.class, AuthenticationConfig.fromContext(this));
        if (AppConfig.DEBUG) {
            AppLog.debug(log, "onCreate authenticator={}", authenticator);
        }
    }
}
