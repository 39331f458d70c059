/*
 * Runs the account-manager login screen for the login, confirm and update paths. It builds a
 * LoginModel from the caller's extras and passes complete models to the LoginStarter, with this
 * object as the callback. createScreen takes a PasswordRecoveryView from a cache keyed by required
 * feature, loads the credentials, then shows either the choices or the result state. The other
 * view actions navigate to the forgotten-password or help paths through the activity's navigator.
 * On success the result goes back through the AccountAuthenticatorActivity and the activity
 * finishes; on error the form is shown again with a message chosen by error code.
 */
package com.welvelia.android.services.lib.view.account;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.AccountFeatureUtils;
import com.welvelia.android.accounts.login.callbacks.IntentResultCallback;
import com.welvelia.android.accounts.login.callbacks.LoginStarter;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.accounts.view.activity.AuthenticatorActivity;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.services.lib.R;
import com.welvelia.android.services.lib.view.PasswordRecoveryView;
import com.welvelia.android.services.lib.view.PasswordRecoveryView.AccountViewListener;

import java.util.HashMap;
import java.util.Map;

public class AccountLoginView extends AbstractAccountScreen implements IntentResultCallback, AccountViewListener {


    /**
     * Used as the starting password of every model built here, and as the login when there are no
     * extras.
     */
    public static final String EMPTY_STRING = "";

    @NonNull
    private final LoginStarter loginManager;
    @Nullable private LoginModel credentials;
    /**
     * One view per key from AccountFeatureUtils.firstOrEmpty, reused across createScreen calls;
     * this class only adds entries.
     */
    private Map<String, PasswordRecoveryView> viewCache = new HashMap<>();
    /**
     * Set by each loadCredentials call and read back by onSuccess.
     */
    private AccountAuthenticatorResponse authenticatorResponse;


    public AccountLoginView(@NonNull ActivityHost inActivity, Bundle state, @NonNull LoginStarter loginManager) {
        super(inActivity, state);
        this.loginManager = loginManager;
    }

    @Override
    public String[] requiredPermissions() {
        // Paths this screen serves; the two help paths it navigates to are served by HelpView.
        return new String[]{"/acctmgr/login", "/acctmgr/confirm", "/acctmgr/update"};
    }


    @Override
    public ViewProvider createScreen(String path, Bundle args) {
        // The action bar is hidden when the activity is created, so each screen build shows it
        // again when a delegate exists.
        if (appCompatDelegate != null) {
            appCompatDelegate.getSupportActionBar().show();
        }

        // Configuration du titre de la fenêtre
        activity.setTitle(R.string.accountmgr_login_title);

        PasswordRecoveryView screen;
        String[] requiredFeatures = null;
        if (args != null) {
            requiredFeatures = args.getStringArray("com.welvelia.android.accounts.requiredFeatures");
        }

        // The view is resolved before loadCredentials, so the cache key comes straight from the
        // required-features extra, not from the model.
        screen = resolvePage(requiredFeatures);

        loadCredentials(args);

        // Confirm and update show the choices; any other path, including login, shows the recovery
        // result for the same credentials.
        if ("/acctmgr/confirm".equals(path) || "/acctmgr/update".equals(path)) {
            screen.showChoices(credentials);
        } else {
            screen.showRecoveryResult(credentials);
        }
        return screen;
    }

    @NonNull
    private PasswordRecoveryView resolvePage(String[] requiredFeatures) {
        PasswordRecoveryView screen;
        // A cache miss creates a view and stores it, so the next request with the same key reuses
        // that instance.
        screen = findCachedPage(requiredFeatures);
        if (screen == null)
            screen = createPage(requiredFeatures);
        return screen;
    }

    @NonNull
    private PasswordRecoveryView createPage(String[] requiredFeatures) {
        // The new view gets this object as its listener, which is how onSubmit, onSmsChoice and
        // the other callbacks reach this class.
        PasswordRecoveryView
                                                            screen = new com.welvelia.android.services.lib.view.AccountLoginView(
                activity, this
        );
        cachePage(requiredFeatures, screen);
        return screen;
    }
    @Nullable private PasswordRecoveryView findCachedPage(String[] requiredFeatures) {
        // findCachedPage and cachePage derive the key the same way, so a stored view is always
        // found again under its own key.
        String key = AccountFeatureUtils.firstOrEmpty(requiredFeatures);
        return viewCache.get(key);
    }

    private void cachePage(String[] requiredFeatures, PasswordRecoveryView screen) {
        String key = AccountFeatureUtils.firstOrEmpty(requiredFeatures);
        viewCache.put(key, screen);
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);
        // Hides the form and drops the current view, so later callbacks skip their view updates
        // until a view is set again.
        if (null != screen) {
            ((PasswordRecoveryView) screen).hideForm();
            screen = null;
        }
    }

    protected void loadCredentials(Bundle args) {
        if (args != null) {
            String userName;
            // When coming back to this screen with a model already loaded, the login already held
            // is kept instead of the username extra.
            if (credentials != null && args.getBoolean("loading_view_back")) {
                userName = credentials.getLogin();
            } else {
                userName = args.getString("com.welvelia.android.accounts.username");
            }

            // A missing user name is what marks a new account.
            boolean newAccount = userName == null;
            // An absent confirmCredentials flag counts as false.
            boolean confirmCredentials = args.getBoolean("com.welvelia.android.accounts.confirmCredentials", false);
            String[] requiredFeatures = args.getStringArray("com.welvelia.android.accounts.requiredFeatures");
            Bundle options = args.getBundle("com.welvelia.android.accounts.options");
            // Each call replaces the previous model; the password always restarts from
            // EMPTY_STRING.
            credentials = new LoginModel.Builder(userName, EMPTY_STRING)
                    .setConfirmCredentials(confirmCredentials)
                    .setNewAccount(newAccount)
                    .setRequiredFeatures(requiredFeatures)
                    .setOptions(options)
                    .build();
            // Kept so that onSuccess can put it back into the result bundle. It is null
            // when there were no extras.
            authenticatorResponse = args.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        } else {
            // Without extras the model has an empty login and password, and no authenticator
            // response is kept.
            credentials = new LoginModel.Builder(EMPTY_STRING, EMPTY_STRING).build();
            authenticatorResponse = null;
        }
    }

    @Override
    public void onSubmit(LoginModel model) {
        if (null != screen) {
            PasswordRecoveryView view = (PasswordRecoveryView) screen;
            // An incomplete model only shows the invalid-login error, and the starter is not
            // called.
            if (!model.isComplete()) {
                view.showError(R.string.accountmgr_error_login_invalid);
            } else {
                view.hideError();
                // The starter gets this object as its callback, so the outcome arrives in
                // onSuccess or onError, which show the form again.
                loginManager.start(model, this);
                view.clearListeners();
            }
        }
    }

    @Override
    public void onSmsChoice(LoginModel model) {
        // Same flow as onSubmit, except that confirmCredentials is forced to true on the passed
        // model before validation.
        model.setConfirmCredentials(true);
        if (null != screen) {
            PasswordRecoveryView view = (PasswordRecoveryView) screen;
            if (!model.isComplete()) {
                view.showError(R.string.accountmgr_error_login_invalid);
            } else {
                view.hideError();
                loginManager.start(model, this);
                view.clearListeners();
            }
        }
    }

    @Override
    public void onEmailChoice(LoginModel model) {
        // The login is copied into the stored model and its password cleared, then /acctmgr/forgot
        // opens with the login as the username extra.
        credentials.setLogin(model.getLogin());
        credentials.setPassword(EMPTY_STRING);

        Bundle userLogin = new Bundle();
        userLogin.putString("com.welvelia.android.accounts.username", model.getLogin());
        // The cast requires the host activity to be an AuthenticatorActivity; the same holds in
        // onLoginHelp and onDismiss.
        AuthenticatorActivity auth = (AuthenticatorActivity) activity;
        auth.getNavigator().navigate("/acctmgr/forgot", userLogin);
    }

    @Override
    public void onLoginHelp() {
        Bundle args = new Bundle();
        AuthenticatorActivity auth = (AuthenticatorActivity) activity;
        auth.getNavigator().navigate("/acctmgr/login/first", args);
    }

    @Override
    public void onDismiss() {
        Bundle args = new Bundle();
        AuthenticatorActivity auth = (AuthenticatorActivity) activity;
        auth.getNavigator().navigate("/acctmgr/login/lost", args);
    }

    @Override
    public void onSuccess(Intent result, Object... data) {
        if (screen != null) {
            PasswordRecoveryView view = (PasswordRecoveryView) screen;
            view.showForm();
        }
        Bundle bundle = new Bundle();
        // Extras from the result intent are copied when present; otherwise the bundle holds only
        // the response entry.
        if (result != null && result.getExtras() != null)
            bundle.putAll(result.getExtras());

        // The response saved by loadCredentials goes back under its standard key; it is null when
        // the screen was built without extras.
        bundle.putParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, authenticatorResponse);
        ((AccountAuthenticatorActivity) activity).setAccountAuthenticatorResult(bundle);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }


    @Override
    public void onError(AccountException e, Object... data) {
        if (screen != null) {
            PasswordRecoveryView view = (PasswordRecoveryView) screen;
            view.showForm();
            // The code is compared with R.id values; for example exception_network_error shows
            // network_error, and any unlisted code shows the generic unavailable message.
            int error = e.getErrorCode();
            if (error == R.id.exception_login_account_locked) {
                view.showError(R.string.accountmgr_error_login_account_locked);
            } else if (error == R.id.exception_login_invalid) {
                view.showError(R.string.accountmgr_error_login_invalid);
            } else if (error == R.id.exception_network_error) {
                view.showError(R.string.network_error);
            } else if (error == R.id.exception_confirm_password_invalid) {
                view.showError(R.string.accountmgr_error_confirm_password);
            } else if (error == R.id.exception_invalid_feature) {
                view.showError(R.string.accountmgr_error_invalid_feature);
            } else {
                view.showError(R.string.error_message_indisponible);
            }
        }
    }


}
