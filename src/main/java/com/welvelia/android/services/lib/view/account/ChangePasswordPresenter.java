/*
 * Presents the change-password screen and drives its submission. createScreen rebuilds the login
 * model from the saved bundle and shows the login, and onSubmit checks the new password locally
 * before handing both passwords to the LoginLauncher. The launcher's callbacks finish the activity
 * on success or turn the error code into a message. The authenticator response read from the
 * bundle goes back into the result passed to setAccountAuthenticatorResult. When the title changes
 * the screen field is cleared, and after that the submit and error callbacks do nothing.
 */
package com.welvelia.android.services.lib.view.account;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.login.callbacks.IntentResultListener;
import com.welvelia.android.accounts.login.callbacks.LoginLauncher;
import com.welvelia.android.accounts.model.LoginInfo;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.services.lib.R;
import com.welvelia.android.services.lib.view.ChangePasswordView;

/**
 * Display the dialog to change a password.
 */
public class ChangePasswordPresenter extends AbstractAccountScreen implements IntentResultListener,
        ChangePasswordView.ChangePasswordListener {

    public static final String EMPTY = "";

    protected LoginLauncher accountService;
    /**
     * Rebuilt by restoreState on every createScreen; onSubmit changes it in place by setting the
     * old password.
     */
    private LoginModel accountInfo = null;
    private AccountAuthenticatorResponse authenticatorResponse;

    public ChangePasswordPresenter(final ActivityHost activity, final Bundle savedInstance, final LoginLauncher formService) {
        super(activity, savedInstance);
        this.accountService = formService;
    }

    @Override
    public ViewProvider createScreen(final String key, final Bundle savedInstance) {
        final ChangePasswordView screen;
        // An existing view is reused so its entered text survives; a new view is built only when
        // the screen was cleared or never created.
        if (this.screen != null) {
            screen = (ChangePasswordView) this.screen;
        } else {
            screen = new ChangePasswordView(activity, this);
        }
        // restoreState must run before showAccount because it creates accountInfo, which is null
        // until then.
        restoreState(savedInstance);
        screen.showAccount(accountInfo.getLogin());
        return screen;
    }

    protected void restoreState(final Bundle savedInstance) {
        final LoginModel.Builder accountInfoBuilder;

        if (savedInstance != null) {
            String username = savedInstance.getString("com.welvelia.android.accounts.username");
            // A missing username means the user must enter credentials, so confirmCredentials
            // becomes true; a bundle that holds a username gives false.
            boolean userInteraction = username == null;
            Bundle account = savedInstance.getBundle("com.welvelia.android.accounts.options");
            accountInfoBuilder = new LoginModel.Builder(username, EMPTY).setConfirmCredentials(userInteraction).setOptions(account);
            // Kept for onSuccess, which puts it back into the result bundle.
            authenticatorResponse = savedInstance.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        } else {
            // Without a saved bundle, login and password both start empty and no authenticator
            // response is kept.
            accountInfoBuilder = new LoginModel.Builder(EMPTY, EMPTY);
            authenticatorResponse = null;
        }
        accountInfo = accountInfoBuilder.build();
    }

    @Override
    public void onTitleChanged(final String title) {
        super.onTitleChanged(title);
        if (this.screen != null) {
            final ChangePasswordView screen = (ChangePasswordView) this.screen;
            // A title change disables submit and drops the screen reference, so later onSubmit and
            // onError calls find a null screen and do nothing.
            screen.disableSubmit();
            this.screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{
                "/acctmgr/change"
        };
    }

    @Override
    public void onSubmit(final String oldPassword, String newPassword) {
        if (screen != null) {
            if (!isAlphanumeric(newPassword)) { // a password must match the pattern ^[a-zA-Z0-9]*$
                ((ChangePasswordView) screen).showError(R.string.accountmgr_error_change_password_valid);
            } else if (accountInfo != null) {
                // The old password travels in the model and the new one beside it in LoginInfo.
                // The progress dialog is shown before the launch so it covers the request.
                accountInfo.setPassword(oldPassword);
                final LoginInfo info = new LoginInfo(accountInfo, newPassword);
                ((ChangePasswordView) screen).showDialog();
                accountService.launch(info, this);
            }
        }
    }

    @Override
    public void onSuccess(final Intent intent, final Object... source) {
        final Bundle result = new Bundle();
        // Extras from the result intent are copied first, then the authenticator response is added
        // on top, overwriting any extra with the same key.
        if (intent != null && intent.getExtras() != null) {
            result.putAll(intent.getExtras());
        }
        result.putParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, authenticatorResponse);
        ((AccountAuthenticatorActivity)activity).setAccountAuthenticatorResult(result);
        // The activity finishes with RESULT_OK and the same intent, which may be null.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public void onError(final AccountException e, final Object... source) {
        if (screen != null) {
            ChangePasswordView screen = (ChangePasswordView) this.screen;
            screen.dismissDialog();
            // The dialog is dismissed first. Known error ids map to specific messages, and any
            // other code falls back to the generic unavailable message.
            final int code = e.getErrorCode();
            if (code == R.id.exception_login_account_locked) {
                screen.showError(R.string.accountmgr_error_login_account_locked);
            } else if (code == R.id.exception_login_invalid) {
                screen.showError(R.string.accountmgr_error_login_invalid);
            } else if (code == R.id.exception_old_password_invalid) {
                screen.showError(R.string.accountmgr_error_change_password_old_password_invalid);
            } else if (code == R.id.exception_new_password_invalid) {
                screen.showError(R.string.accountmgr_error_change_password_new_password_invalid);
            } else if (code == R.id.exception_new_password_already_used) {
                screen.showError(R.string.accountmgr_error_change_password_new_password_already_used);
            } else {
                screen.showError(R.string.error_message_indisponible);
            }

        }
    }

    /**
     * Accepts only ASCII letters in either case and digits, and the empty string also matches
     * because of the * quantifier. For example, "abc123" passes and "abc-1" fails; a null argument
     * throws NullPointerException.
     */
    public boolean isAlphanumeric (String str) {
        String regex = "^[a-zA-Z0-9]*$";

        return str.matches(regex);
    }

}
