/*
 * Picks the account type to register whenever this authenticator screen is created, then hands it
 * to a background service; subclasses supply the compat delegate and navigation.
 */
package com.welvelia.android.accounts.view.activity;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;

import com.welvelia.android.accounts.service.AuthenticationService;
import com.welvelia.android.accounts.service.RegisterSEAService;
import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.theme.common.ThemeHost;

/**
 * Base authenticator activity; starts the {@link RegisterSEAService} for the account type on creation.
 */
public abstract class AuthenticatorActivity extends AccountAuthenticatorActivity implements AppCompatCallback, ThemeHost {

  /**
   * Subclasses return the AppCompat delegate that backs their compat UI.
   */
  public abstract AppCompatDelegate createDelegate();

  /**
   * Subclasses return the router they use to move between screens.
   */
  public abstract NavigationRouter getNavigator();
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // A saved state is only present on re-creation, so a first launch always falls through to the
    // configured value below.
    String accountType = (savedInstanceState != null ? savedInstanceState.getString("com.welvelia.android.accounts.accountType") : null);
    if (accountType == null) {
      // The configured token also covers a saved state that lacks the key.
      accountType = AuthenticationService.getConfig().getToken();
    }
    // Runs on every creation, re-creation included, so the service may be started more than once
    // for the same type.
    startService(RegisterSEAService.createIntent(getApplicationContext(), accountType));

  }
}
