/*
 * Account authentication service whose onCreate builds an AccountAuthenticator tied to
 * SFRServicesAuthenticatorActivity and to an AuthenticationConfig read from this service's
 * context, and stores it in the authenticator field inherited from AuthenticationService.
 */
package com.welvelia.android.auth.accounts.service;

import com.welvelia.android.accounts.AccountAuthenticator;
import com.welvelia.android.accounts.service.AuthenticationConfig;
import com.welvelia.android.accounts.service.AuthenticationService;
import com.welvelia.android.auth.accounts.SFRServicesAuthenticatorActivity;
import com.welvelia.android.theme.config.DebugFlags;
import com.welvelia.android.util.AppLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication service
 */
public class SFRServicesAuthenticationService extends AuthenticationService {

    /**
     * Debug Logger
     */
    private static final Logger log = LoggerFactory.getLogger(SFRServicesAuthenticationService.class);

    @Override
    public void onCreate() {

        // Only the logging depends on DebugFlags.ENABLED; the authenticator is created either way.
        if (DebugFlags.ENABLED) {
            AppLogger.info(log, "onCreate ");
        }

        // Create authenticator
        authenticator = new AccountAuthenticator(this, SFRServicesAuthenticatorActivity.class, AuthenticationConfig.fromContext(this));
        // Logs the new instance so the configured authenticator can be traced in debug builds.
        if (DebugFlags.ENABLED) {
            AppLogger.debug(log, "onCreate authenticator={}", authenticator);
        }
    }
}
