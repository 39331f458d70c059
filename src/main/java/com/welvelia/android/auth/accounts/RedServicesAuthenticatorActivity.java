/*
 * Empty subclass of the library authenticator activity; RedServicesAuthenticationService passes
 * this class to its AccountAuthenticator.
 */
package com.welvelia.android.auth.accounts;

public class RedServicesAuthenticatorActivity extends com.welvelia.android.services.lib.view.activity.SFRServicesAuthenticatorActivity {
}
