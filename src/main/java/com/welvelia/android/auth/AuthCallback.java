package com.welvelia.android.auth;

/**
 * What the sign-in form reports to its screen.
 */
public interface AuthCallback {

    void onCancel();

    void onRetry();

    /** A login picked among the ones already known, to be used without a password. */
    void onCredentialsEntered(AccountProviderItem accountProvider, String accountId);

    /** Another provider picked in the list. */
    void onAccountSelected(AccountProviderItem accountProvider);

    void onCredentialsSubmitted(AccountProviderItem accountProvider, String username, String password);

    void onAccountDeleted(AccountProviderItem accountProvider);
}
