/*
 * Runs the sign-in page and the credential-confirm page. It picks or builds a LoginFormScreen for
 * each required-feature set, fills it from the launch bundle, and receives user actions through
 * screenCallback. A normal login goes to the AccountLoginManager. Its loginCallback answers any
 * AccountAuthenticatorResponse, then registers the account with AccountRepository as a fixed or
 * mobile line based on the first required feature. An AGS login goes straight to the repository.
 * Repository results arrive in accountCallback, which closes the page with the account or the
 * error in the result bundle. In confirm mode, the back key warns twice and then removes the
 * stored account whose login matches the username.
 */
package com.welvelia.android.tv.root.view.controller;

import android.accounts.AccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.FeatureKeys;
import com.welvelia.android.accounts.features.FeatureSets;
import com.welvelia.android.accounts.login.callbacks.AccountLoginManager;
import com.welvelia.android.accounts.login.callbacks.LoginResultCallback;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.services.lib.view.account.AbstractAccountScreen;
import com.welvelia.android.tv.core.LoginConfig;
import com.welvelia.android.tv.core.LoginError;
import com.welvelia.android.tv.core.TvApplication;
import com.welvelia.android.tv.core.TvServiceException;
import com.welvelia.android.tv.model.account.AccountInfo;
import com.welvelia.android.tv.model.account.Credential;
import com.welvelia.android.tv.model.account.TvAccount;
import com.welvelia.android.tv.model.common.CompletionCallback;
import com.welvelia.android.tv.model.common.ResultCallback;
import com.welvelia.android.tv.model.common.StatusListener;
import com.welvelia.android.tv.model.common.text.Strings;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.data.account.AccountRepository;
import com.welvelia.android.tv.root.data.account.manager.TvLoginDispatcher;
import com.welvelia.android.tv.root.view.screen.LoginFormScreen;
import com.welvelia.android.tv.root.view.screen.LoginScreen;
import com.welvelia.android.util.AppLogger;

public class LoginPage extends AbstractAccountScreen {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(LoginPage.class);
    /**
     * Milliseconds between renewal countdown ticks, as postDelayed expects.
     */
    private static int renewCountdownDelay = 1000;
    private LoginModel loginModel;
    private AccountAuthenticatorResponse authResponse;
    private String[] requiredFeatures;
    /**
     * Created with no Looper argument, so the countdown runs on the looper of the thread that
     * constructs the page.
     */
    private Handler handler = new Handler();
    /**
     * Keyed by FeatureKeys.toKey(features), so reopening with the same features reuses the same
     * form; this class never removes entries.
     */
    private Map<String, LoginScreen> screensByFeatures = new HashMap<>();
    private Mode mode = Mode.LOGIN;
    /**
     * Counts back presses in confirm mode; createScreen resets it to 0.
     */
    private int backPressCount = 0;
    /**
     * Ticks left to display; createScreen sets it to 3 when a renewal is requested.
     */
    private int renewCountdown = 0;
    /**
     * Each run shows the plural message for the current count, decrements it and posts itself
     * again. Starting from 3, it shows 3, 2 and 1 one second apart, and the fourth run calls
     * finishRenew. A LoginScreen that is not a form gets a fixed message once, with no
     * rescheduling.
     */
    private Runnable renewCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (screen != null && screen instanceof LoginScreen) {
                LoginScreen loginScreen = (LoginScreen) screen;
                if (loginScreen instanceof LoginFormScreen) {
                    if (renewCountdown > 0) {
                        loginScreen.showMessage(app.getResources()
                                .getQuantityString(R.plurals.accountmgr_renew_ags_account, renewCountdown,
                                Integer.valueOf(renewCountdown)));
                        renewCountdown--;
                        handler.postDelayed(LoginPage.this.renewCountdownRunnable, renewCountdownDelay);
                    } else {
                        ((LoginFormScreen) loginScreen).finishRenew();
                    }
                } else {
                    loginScreen.showMessage(app.getResources()
                            .getString(R.string.accountmgr_error_renew_ags_account));
                }
            }
        }
    };
    LoginResultCallback loginCallback = new LoginResultCallback() {
        @Override
        public void onSuccess(Intent intent, Object... args) {
            // The extras are copied into one bundle, so the same data both answers the
            // authenticator and supplies the account name and token.
            Bundle bundle = new Bundle();
            if (intent != null && intent.getExtras() != null) {
                bundle.putAll(intent.getExtras());
            }
            String accountName = getBundleString(bundle, "authAccount");
            // The authenticator response is answered once and then cleared, so a later success
            // cannot answer it again.
            if (authResponse != null) {
                authResponse.onResult(bundle);
                authResponse = null;
            }
            if (app instanceof TvApplication) {
                // An empty or missing account name shows the unavailable error instead of
                // registering an account.
                if (Strings.isEmpty(accountName)) {
                    showUnavailableError((Exception) null, false);
                } else {
                    Credential credential = Credential.builder()
                            .setType(Credential.Type.CAS).setToken(getBundleString(bundle, "authtoken")).build();
                    AccountInfo.LineType lineType;
                    // Only the first required feature decides the line type: FeatureSets.FIXED[0]
                    // gives FIXE and FeatureSets.MOBILE[0] gives MOBILE. A null or empty array, or
                    // any other value, shows the unavailable error and registers nothing.
                    if (requiredFeatures != null && requiredFeatures.length > 0
                            && requiredFeatures[0].equals(FeatureSets.FIXED[0])) {
                        lineType = AccountInfo.LineType.FIXE;
                    } else {
                        if (requiredFeatures == null || requiredFeatures.length <= 0
                                || !requiredFeatures[0].equals(FeatureSets.MOBILE[0])) {
                            showUnavailableError((Exception) null, false);
                            return;
                        }
                        lineType = AccountInfo.LineType.MOBILE;
                    }
                    // The repository result goes to accountCallback, which closes the page.
                    accountRepository.addAccount(AccountInfo.Provider.SFR_ACCOUNT, lineType, accountName, credential, true, accountCallback);
                }
            } else {
                showUnavailableError((Exception) null, false);
            }
        }

        @Override
        public void onError(AccountException error, Object... args) {
            if (screen != null) {
                LoginScreen loginScreen = (LoginScreen) screen;
                loginScreen.hideProgress();
                int errorCode = error.getErrorCode();
                if (errorCode == R.id.exception_login_account_locked) {
                    loginScreen.showError(R.string.accountmgr_error_login_account_locked);
                } else if (errorCode == R.id.exception_login_invalid) {
                    loginScreen.showError(R.string.accountmgr_error_login_invalid);
                } else if (errorCode == R.id.exception_network_error) {
                    loginScreen.showError(R.string.network_error);
                } else if (errorCode == R.id.exception_confirm_password_invalid) {
                    loginScreen.showError(R.string.accountmgr_error_confirm_password);
                } else if (errorCode == R.id.exception_invalid_feature) {
                    loginScreen.showError(R.string.accountmgr_error_invalid_feature);
                } else if (errorCode == R.id.exception_invalid_network) {
                    loginScreen.showError(R.string.accountmgr_error_invalid_network);
                } else {
                    loginScreen.showError(R.string.error_message_indisponible);
                }
            }
        }
    };
    LoginScreen.LoginScreenCallback screenCallback = new LoginScreen.LoginScreenCallback() {
        @Override
        public void onLoginRequested(LoginModel model) {
            if (screen != null) {
                LoginScreen loginScreen = (LoginScreen) screen;
                ((TvLoginDispatcher) accountManager).setForceLogin(false);
                // An invalid model shows an error and sends nothing; progress appears only after
                // the login is dispatched.
                if (!model.isValid()) {
                    loginScreen.showError(R.string.accountmgr_error_login_invalid);
                } else {
                    loginScreen.hideError();
                    accountManager.login(model, loginCallback);
                    loginScreen.showProgress();
                }
            }
        }

        @Override
        public void onAgsLoginRequested(LoginModel model) {
            if (screen != null) {
                LoginScreen loginScreen = (LoginScreen) screen;
                loginScreen.hideError();
                // Connects with the AGS provider without using the model; the result goes straight
                // to accountCallback, bypassing loginCallback.
                accountRepository.connect(AccountInfo.Provider.SFR_AGS, accountCallback);
                loginScreen.showProgress();
            }
        }

        @Override
        public void onForcedLoginRequested(LoginModel model) {
            // The model is marked forced before validation, so the flag stays set even when the
            // model is rejected.
            model.setForced(true);
            if (screen != null) {
                LoginScreen loginScreen = (LoginScreen) screen;
                if (!model.isValid()) {
                    loginScreen.showError(R.string.accountmgr_error_login_invalid);
                } else {
                    loginScreen.hideError();
                    accountManager.login(model, loginCallback);
                    loginScreen.showProgress();
                }
            }
        }

        @Override
        public void onForgotPasswordRequested(LoginModel model) {
            // Keeps the username and clears the password on the page's model, then passes the
            // username under the key that ForgotPasswordPage reads.
            loginModel.setUsername(model.getUsername());
            loginModel.setPassword("");
            Bundle bundle = new Bundle();
            bundle.putString("com.welvelia.android.accounts.username", model.getUsername());
            app.getNavigator().openPage("/tv/root/forgot", bundle);
        }

        @Override
        public void onFirstLoginHelpRequested() {
            Bundle bundle = new Bundle();
            app.getNavigator().openPage("/tv/root/login/first", bundle);
        }

        @Override
        public void onLostLoginHelpRequested() {
            Bundle bundle = new Bundle();
            app.getNavigator().openPage("/tv/root/login/lost", bundle);
        }
    };
    /**
     * Final step for both login paths: the page closes with the account or the error serialized
     * into the result bundle.
     */
    ResultCallback<TvAccount, LoginError> accountCallback = new ResultCallback<TvAccount, LoginError>() {
        @Override
        public void onSuccess(TvAccount account) {
            if (screen != null) {
                ((LoginScreen) screen).hideProgress();
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("SFR_LOGIN_ACCOUNT", account);
            app.getNavigator().closeWithResult(bundle);
        }

        @Override
        public void onError(LoginError error) {
            if (screen != null) {
                ((LoginScreen) screen).hideProgress();
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("SFR_LOGIN_ACCOUNT_ERROR", error);
            app.getNavigator().closeWithResult(bundle);
        }
    };
    private final AccountLoginManager accountManager;
    private AccountRepository accountRepository;

    public LoginPage(ActivityHost host, AccountLoginManager accountManager, Bundle viewArgs) {
        super(host, viewArgs);
        this.accountManager = accountManager;
        // The cast throws ClassCastException unless app is a TvApplication.
        accountRepository = AccountRepository.getInstance((TvApplication) app);
    }

    @Override
    public ViewProvider createScreen(String pageId, Bundle args) {
        if (appCompatDelegate != null) {
            appCompatDelegate.getSupportActionBar().show();
        }
        activity.setTitle(R.string.accountmgr_login_title);
        // Reset so that a call with null args does not reuse the features from an earlier open.
        requiredFeatures = null;
        if (args != null) {
            requiredFeatures = args.getStringArray("com.welvelia.android.accounts.requiredFeatures");
        }
        LoginScreen loginScreen = getOrCreateScreen(requiredFeatures);
        if (args != null) {
            // With null args, the previous authResponse is kept.
            authResponse = (AccountAuthenticatorResponse) args.get("accountAuthenticatorResponse");
        }
        AppLogger.debug(logger, "buildLoginScreen  authResponse=" + authResponse);
        readLoginModel(args);
        this.backPressCount = 0;
        // The confirm and update page ids show the confirm form in CONFIRM mode; any other id
        // shows the login form.
        if (!"/acctmgr/confirm".equals(pageId) && !"/acctmgr/update".equals(pageId)) {
            loginScreen.showLogin(loginModel);
            mode = Mode.LOGIN;
        } else {
            loginScreen.showConfirm(loginModel);
            mode = Mode.CONFIRM;
        }
        // A renewal runs only when the flag is present and true; post starts the first tick
        // without delay.
        if (args != null && args.containsKey("BUNDLE_KEY_RENEW_AGS") && args.getBoolean("BUNDLE_KEY_RENEW_AGS")) {
            renewCountdown = 3;
            handler.post(renewCountdownRunnable);
        }
        return loginScreen;
    }

    @Override
    public PanelPosition resolvePanel(String pageId, Bundle args) {
        return PanelPosition.OUTER;
    }

    protected void readLoginModel(Bundle args) {
        LoginModel model;
        if (args != null) {
            String username;
            // When returning from a loading view, the username already held is kept instead of the
            // bundle's value.
            if (loginModel != null && args.getBoolean("loading_view_back")) {
                username = loginModel.getUsername();
            } else {
                username = args.getString("com.welvelia.android.accounts.username");
            }
            // The username is editable only when none was supplied, so a bundle with a username
            // gives a false editable flag.
            boolean usernameMissing = username == null;
            boolean confirmCredentials = args.getBoolean("com.welvelia.android.accounts.confirmCredentials", false);
            String[] features = args.getStringArray("com.welvelia.android.accounts.requiredFeatures");
            Bundle options = args.getBundle("com.welvelia.android.accounts.options");
            // The password always starts empty.
            model = new LoginModel.Builder(username, "").usernameEditable(usernameMissing)
                    .confirmCredentials(confirmCredentials).requiredFeatures(features).options(options).build();
        } else {
            // With no args, the model has a blank username and password and the builder's
            // defaults.
            model = new LoginModel.Builder("", "").build();
        }
        loginModel = model;
    }

    private LoginScreen getOrCreateScreen(String[] features) {
        LoginScreen loginScreen = findScreen(features);
        // The cache is checked first; a form is built and cached only on a miss.
        return loginScreen == null ? buildLoginScreen(features) : loginScreen;
    }

    private LoginScreen buildLoginScreen(String[] features) {
        LoginConfig config = ((TvApplication) app).getAccountServices().getLoginConfig();
        LoginFormScreen loginFormScreen = new LoginFormScreen(activity, config, screenCallback, features);
        cacheScreen(features, loginFormScreen);
        return loginFormScreen;
    }

    private LoginScreen findScreen(String[] features) {
        return screensByFeatures.get(FeatureKeys.toKey(features));
    }

    private void cacheScreen(String[] features, LoginScreen loginScreen) {
        screensByFeatures.put(FeatureKeys.toKey(features), loginScreen);
    }

    @Override
    public void onTitleChanged(String newTitle) {
        // Clears the features and releases the current screen before dropping the reference.
        requiredFeatures = null;
        if (screen != null) {
            ((LoginScreen) screen).release();
            screen = null;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // In CONFIRM mode, presses 1 and 2 show the warning and are consumed (the count goes 0→1,
        // then 1→2). Press 3 removes the matching account and falls through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && screen != null) {
            switch (mode) {
                case CONFIRM:
                    if (backPressCount < 2) {
                        ((LoginScreen) screen)
                                .showError(R.string.accountmgr_confirm_back_pressed);
                        backPressCount++;
                        return true;
                    }
                    // leaving the confirmation drops the stored account matching the current login
                    try {
                        Iterator<TvAccount> iterator = ((TvApplication) app).getAccountServices().getAccountStore().getAccounts()
                                .iterator();
                        // A linear search that stops at the first account whose login matches the
                        // username, ignoring case; account is null if nothing matches.
                        TvAccount account;
                        do {
                            if (!iterator.hasNext()) {
                                account = null;
                                break;
                            }
                            account = iterator.next();
                        } while (!account.getLogin().equalsIgnoreCase(loginModel.getUsername()));
                        if (account != null) {
                            // Removal is fired with empty listeners, so back handling does not
                            // wait for it or react to its result.
                            accountRepository.removeAccount(account.getAccountId(), new StatusListener() {
                                @Override
                                public void onStatus(StatusListener.Status status, String message) {}
                            }, new CompletionCallback<LoginError>() {
                                @Override
                                public void onSuccess() {}

                                @Override
                                public void onError(LoginError error) {}
                            });
                        }
                        break;
                    } catch (TvServiceException.UnavailableException e) {
                        break;
                    }
                default:
                    break;
            }
        }
        // Any key not consumed above, including every back press outside CONFIRM mode, goes to the
        // superclass.
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] { "/tv/root/login", "/acctmgr/confirm", "/acctmgr/update" };
    }

    /**
     * With notify true, the page also closes with the error; every call in this class passes
     * false, so only the message is shown.
     */
    private void showUnavailableError(Exception error, boolean notify) {
        if (this.screen != null) {
            LoginScreen loginScreen = (LoginScreen) this.screen;
            loginScreen.hideProgress();
            loginScreen.showError(R.string.error_message_indisponible);
            if (notify) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("SFR_LOGIN_ACCOUNT_ERROR", error);
                app.getNavigator().closeWithResult(bundle);
            }
        }
    }

    private String getBundleString(Bundle bundle, String key) {
        // Returns an empty string only for a null bundle; a missing key gives null from
        // Bundle.getString.
        return bundle == null ? "" : bundle.getString(key);
    }

    enum Mode {
        CONFIRM,
        LOGIN
    }
}
