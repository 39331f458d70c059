/*
 * Runs the forgotten-password flow. onSubmit checks the entered login through dispatchAccount, and
 * the inner callback then shows the reset choices or starts a profile request directly, depending
 * on which contact details the response reports. Profile requests, started there or by the user's
 * email or SMS choice, report to this presenter's own onSuccess and onError, which show the result
 * or an error. One progress dialog, created in createScreen, is shown before requests and
 * dismissed by every callback. After a title change the screen field is null, and callbacks only
 * hide the progress.
 */
package com.welvelia.android.services.lib.view.account;

import android.os.Bundle;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.login.callbacks.AccountResultCallback;
import com.welvelia.android.accounts.login.callbacks.LoginDispatcher;
import com.welvelia.android.accounts.login.callbacks.ProfileResultCallback;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.accounts.model.response.CheckLoginResponse;
import com.welvelia.android.accounts.model.response.PasswordResponse;
import com.welvelia.android.accounts.view.activity.AuthenticatorActivity;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.services.lib.R;
import com.welvelia.android.services.lib.view.ForgotPasswordView;
import com.welvelia.android.theme.widget.MessageProgressDialog;

/**
 * Handles the forgotten password screen.
 */
public class ForgottenPasswordPresenter extends AbstractAccountScreen
        implements ProfileResultCallback, ForgotPasswordView.ForgottenPasswordListener {

    public static final String EMPTY = "";

    protected LoginDispatcher accountService;
    /**
     * Created in createScreen; showProgress needs that to have run, while hideProgress allows
     * null.
     */
    private MessageProgressDialog progressDialog;

    public ForgottenPasswordPresenter(final ActivityHost activity, final Bundle savedInstance,
                                      final LoginDispatcher formService) {
        super(activity, savedInstance);
        this.accountService = formService;
    }

    @Override
    public ViewProvider createScreen(final String key, final Bundle savedInstance) {
        // The delegate exists only under an AuthenticatorActivity host, so the action bar is shown
        // only there.
        if (appCompatDelegate != null) {
            appCompatDelegate.getSupportActionBar().show();
        }
        final ForgotPasswordView screen;
        if (this.screen != null) {
            screen = (ForgotPasswordView) this.screen;
        } else {
            screen = new ForgotPasswordView(activity, this);
        }
        // A saved username pre-fills the login field.
        if (savedInstance != null) {
            String username = savedInstance.getString("com.welvelia.android.accounts.username");
            screen.setLogin(username);
        }
        screen.hideError();
        // A fresh dialog replaces the previous reference each time the screen is created.
        progressDialog = new MessageProgressDialog(activity);
        activity.setTitle(R.string.accountmgr_forgotten_password_title);

        return screen;
    }

    @Override
    public void onTitleChanged(final String title) {
        super.onTitleChanged(title);
        if (this.screen != null) {
            final ForgotPasswordView forgotPasswordView = ((ForgotPasswordView) this.screen);
            // Calls the view's clearListeners and drops the reference, so later callbacks skip
            // view updates.
            forgotPasswordView.clearListeners();
            this.screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{
                "/acctmgr/forgot"
        };
    }

    @Override
    public void onSubmit(LoginModel account) {
        if (screen != null) {
            ((ForgotPasswordView) screen).hideError();
            showProgress(activity.getString(R.string.accountmgr_forgotten_password_checking));
        }
        // The check is dispatched even when the screen is gone; its outcome arrives in callback.
        accountService.dispatchAccount(account, callback);
    }

    /**
     * A separate callback object handles the login check, because the presenter's own onSuccess
     * and onError take profile results of a different response type.
     */
    protected AccountResultCallback callback = new AccountResultCallback() {
        @Override
        public void onSuccess(CheckLoginResponse response, Object... source) {
            hideProgress();
            if (screen != null) {
                // If both an email address and an MSISDN are present, the user picks the channel.
                // With only an MSISDN, dispatchProfileAsync starts at once; with only an email,
                // dispatchProfile starts. With neither, nothing happens beyond hiding the
                // progress.
                if (isResetComplete(response)) {
                    ((ForgotPasswordView) screen).showChoices(response);
                } else if (response.getResponse().hasMsisdnNumber()) {
                    accountService.dispatchProfileAsync(response.getLoginModel(), ForgottenPasswordPresenter.this);
                } else if (response.getResponse().hasEmailAddress()) {
                    accountService.dispatchProfile(response.getLoginModel(), ForgottenPasswordPresenter.this);
                }
            }
        }

        @Override
        public void onError(AccountException e, Object... source) {
            hideProgress();
            if (screen != null) {
                ForgotPasswordView screen = (ForgotPasswordView) ForgottenPasswordPresenter.this.screen;
                // Only the bad-login and service-unavailable codes show a message; any other code
                // leaves the view without an error.
                final int code = e.getErrorCode();
                if (code == R.id.exception_forgot_password_badlogin) {
                    screen.showError(R.string.accountmgr_error_forgotten_password_bad_login);
                } else if (code == R.id.exception_service_unavailable) {
                    screen.showError(R.string.error_message_indisponible);
                }
            }
        }
    };

    @Override
    public void onLoginHelp() {
        // The cast throws ClassCastException if the host is not an AuthenticatorActivity;
        // otherwise it navigates to the lost-login route.
        final AuthenticatorActivity mActivity = (AuthenticatorActivity) ForgottenPasswordPresenter.this.activity;
        mActivity.getNavigator().navigate("/acctmgr/login/lost");
    }

    @Override
    public void onEmailChoice(LoginModel info) {
        // The email and SMS choices differ only in the dispatcher method they call; both report
        // back to this presenter's onSuccess and onError.
        showProgress(activity.getString(R.string.accountmgr_forgotten_password_resetting));
        accountService.dispatchProfile(info, this);

    }

    @Override
    public void onSmsChoice(LoginModel info) {
        showProgress(activity.getString(R.string.accountmgr_forgotten_password_resetting));
        accountService.dispatchProfileAsync(info, this);
    }

    public void showProgress(CharSequence text) {
        // Reuses the single dialog and changes only its title between requests.
        progressDialog.setTitle(text);
        progressDialog.showProgress();
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(PasswordResponse response, Object... source) {
        hideProgress();
        if (screen != null) {
            ((ForgotPasswordView) screen).showResult(response);
        }
    }

    @Override
    public void onError(AccountException e, Object... source) {
        // Same error mapping as the login-check callback, applied to profile requests.
        hideProgress();
        if (screen != null) {
            ForgotPasswordView screen = (ForgotPasswordView) this.screen;
            final int code = e.getErrorCode();
            if (code == R.id.exception_forgot_password_badlogin) {
                screen.showError(R.string.accountmgr_error_forgotten_password_bad_login);
            } else if (code == R.id.exception_service_unavailable) {
                screen.showError(R.string.error_message_indisponible);
            }
        }
    }

    /**
     * True only when both an email address and an MSISDN are present. For example, email alone
     * gives false, which leads to the direct dispatchProfile request.
     */
    private boolean isResetComplete(final CheckLoginResponse accountInfo) {
        return accountInfo.getResponse().hasEmailAddress() && accountInfo.getResponse().hasMsisdnNumber();
    }
}
