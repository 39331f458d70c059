/*
 * The screen's calls into its sign-in form: progress, the chosen provider, other providers and
 * known logins, the result or error, and the callback for the user's choices.
 */
package com.welvelia.android.auth;

import com.welvelia.android.tv.model.subscription.ServiceInfo2;

import java.util.List;

/**
 * The sign-in form as its screen drives it.
 */
public interface LoginView {

    void showProgress();

    void hideProgress();

    void setAccountSelected(AccountProviderItem accountInfo, boolean applyBackground);

    void setAlternativeAccountProviders(List<AccountProviderItem> providers);

    void setAvailableLogins(List<String> logins);

    void onConnected(ServiceInfo2 token);

    void showError(String msg);

    void showLoginForm();

    void setListener(AuthCallback listener);

    String getLogin();

    void onShown();
}
