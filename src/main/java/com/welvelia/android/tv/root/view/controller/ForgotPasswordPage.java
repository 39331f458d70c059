/*
 * Drives a password-reset page: it builds or reuses a ForgotPasswordScreen, sends the entered
 * login to the LoginDispatcher for an account check, and then starts a reset by SMS or email
 * depending on which contacts the check returned. Account-check results come back through
 * accountCallback. Reset results come back through this page's own onSuccess and onError, because
 * the page is the ProfileResultCallback. A progress dialog is shown before each request and
 * dismissed at the start of every callback, so createScreen must run before showProgress, since
 * that is where the dialog is created. Every screen access is guarded against null, because
 * onTitleChanged clears screen to force a rebuild.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.login.callbacks.AccountResultCallback;
import com.welvelia.android.accounts.login.callbacks.LoginDispatcher;
import com.welvelia.android.accounts.login.callbacks.ProfileResultCallback;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.accounts.model.response.CheckLoginResponse;
import com.welvelia.android.accounts.model.response.PasswordResponse;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.services.lib.view.account.AbstractAccountScreen;
import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.screen.ForgotPasswordScreen;

public class ForgotPasswordPage extends AbstractAccountScreen implements ProfileResultCallback, ForgotPasswordScreen.ForgotPasswordListener {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ForgotPasswordPage.class);

    /**
     * Handles the account check started in onResetRequested. If both contacts are present, the
     * user chooses. A phone-only response starts the async reset, an email-only response starts
     * dispatchProfile, and a response with neither only hides the progress dialog.
     */
    protected AccountResultCallback accountCallback = new AccountResultCallback() {
        @Override
        public void onSuccess(CheckLoginResponse source, Object... extraInfo) {
            // The dialog is dismissed before the screen check, so it closes even if screen was
            // cleared while the request ran.
            hideProgress();
            if (screen != null) {
                // This test must come first: with both contacts present, the hasMsisdnNumber
                // branch would otherwise start an SMS reset without asking the user.
                if (isLoginRejected(source)) {
                    ((ForgotPasswordScreen)screen).showChoices(source);
                } else if (source.getResponse().hasMsisdnNumber()) {
                    accountManager.dispatchProfileAsync(source.getLoginModel(), ForgotPasswordPage.this);
                } else if (source.getResponse().hasEmailAddress()) {
                    accountManager.dispatchProfile(source.getLoginModel(), ForgotPasswordPage.this);
                }
            }
        }

        @Override
        public void onError(AccountException error, Object... context) {
            hideProgress();
            if (screen != null) {
                ForgotPasswordScreen dscreen = (ForgotPasswordScreen)screen;
                // Only the bad-login and service-unavailable codes show a message; any other code
                // leaves the form with no visible error.
                int errorCode = error.getErrorCode();
                if (errorCode == R.id.exception_forgot_password_badlogin) {
                    dscreen.showErrorResId(R.string.accountmgr_error_forgotten_password_bad_login);
                } else if (errorCode == R.id.exception_service_unavailable) {
                    dscreen.showErrorResId(R.string.error_message_indisponible);
                }
            }
        }
    };

    /**
     * Stays null until createScreen runs. hideProgress tolerates null here, but showProgress does
     * not.
     */
    private MessageProgressDialog progressDialog;

    protected LoginDispatcher accountManager;

    public ForgotPasswordPage(ActivityHost host, Bundle viewArgs, LoginDispatcher acm) {
        super(host, viewArgs);
        accountManager = acm;
    }
    @Override
    public ViewProvider createScreen(String pageId, Bundle args) {
        if (appCompatDelegate != null) {
            appCompatDelegate.getSupportActionBar().show();
        }

        ForgotPasswordScreen inputScreen = null;

        // The existing screen is reused so its form state survives; a new one is built on first
        // use or after onTitleChanged has cleared it.
        if (screen != null) {
            inputScreen = (ForgotPasswordScreen)screen;
        } else {
            inputScreen = new ForgotPasswordScreen(activity, this);
        }

        // Prefills the username from the bundle that LoginPage passes under the same key.
        if (args != null) {
            inputScreen.resetForm(args.getString("com.welvelia.android.accounts.username"));
        }

        inputScreen.hideError();

        // A fresh dialog is made on every call, replacing the previous reference.
        progressDialog = new MessageProgressDialog(activity);

        activity.setTitle(R.string.accountmgr_forgotten_password_title);
        return inputScreen;
    }

    @Override
    public PanelPosition resolvePanel(String pageId, Bundle args) {
        return PanelPosition.OUTER;
    }

    @Override
    public void onTitleChanged(String newTitle) {
        // The old screen is unbound before its reference is dropped, so the next createScreen
        // builds a new one.
        if (screen != null) {
            ((ForgotPasswordScreen)screen).unbind();
            screen = null; // force recreation
        }
    }

    @Override
    public void onResetRequested(LoginModel checker) {
        if (screen != null) {
            ((ForgotPasswordScreen)screen).hideError();

            // Progress is shown only when a screen exists, but the account check below is
            // dispatched either way.
            showProgress(activity.getString(R.string.accountmgr_forgotten_password_checking));
        }

        accountManager.dispatchAccount(checker, accountCallback );
    }

    @Override
    public void onLoginRequested() {
        // Sends the user to the lost-login help page handled by LoginHelpPage.
        this.app.getNavigator().navigate("/tv/root/login/lost");
    }

    @Override
    public void onEmailResetRequested(LoginModel checker) {
        // Email resets use the blocking dispatchProfile path, matching the email-only branch in
        // accountCallback.
        showProgress(activity.getString(R.string.accountmgr_forgotten_password_resetting));
        accountManager.dispatchProfile(checker, this);
    }

    @Override
    public void onSmsResetRequested(LoginModel checker) {
        showProgress(activity.getString(R.string.accountmgr_forgotten_password_resetting));
        // SMS resets use dispatchProfileAsync, matching the phone-only branch in accountCallback.
        accountManager.dispatchProfileAsync(checker, this);
    }

    /**
     * Needs progressDialog, so it must be called only after createScreen.
     */
    public void showProgress(CharSequence label) {
        progressDialog.setTitle(label);
        progressDialog.showProgress();
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] { "/tv/root/forgot" };
    }

    @Override
    public void onSuccess(PasswordResponse result, Object... args) {
        hideProgress();
        if (screen != null) {
            ((ForgotPasswordScreen)screen).showResult(result);
        }
    }

    @Override
    public void onError(AccountException error, Object... args) {
        hideProgress();
        if (screen != null) {
            ForgotPasswordScreen dscreen = (ForgotPasswordScreen)screen;
            int errorCode = error.getErrorCode();
            if (errorCode == R.id.exception_forgot_password_badlogin) {
                dscreen.showErrorResId(R.string.accountmgr_error_forgotten_password_bad_login);
            } else if (errorCode == R.id.exception_service_unavailable) {
                dscreen.showErrorResId(R.string.error_message_indisponible);
            }
        }
    }

    // true when both reset options are available, so the user has to choose
    private boolean isLoginRejected(CheckLoginResponse response) {
        return response.getResponse().hasEmailAddress() && response.getResponse().hasMsisdnNumber();
    }
}
