/*
 * Empty subclass of the library authenticator activity; SFRServicesAuthenticationService passes
 * this class to its AccountAuthenticator.
 */
package com.welvelia.android.auth.accounts;

public class SFRServicesAuthenticatorActivity extends com.welvelia.android.services.lib.view.activity.SFRServicesAuthenticatorActivity {
}
