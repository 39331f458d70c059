/*
 * Drives a login screen that authenticates either by a box code or by login and password, and
 * returns the outcome to the previous screen. createScreen builds or reuses an AccountLoginScreen,
 * asks the repository whether the codebox field should show, and empties the credential fields.
 * submit picks the login mode, shows progress and passes this fragment to the repository as the
 * callback. onValue and onError then hide progress and either navigate back with a bundle or show
 * an error inline. The screen field is shared by all of these and is released and nulled in
 * onTitleChanged, so every callback checks it first.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.auth.error.AuthException;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.ValueCallback;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.account.AccountRepository;
import com.welvelia.android.tv.root.view.screen.AccountLoginScreen;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Affichage d'un écran de login
 *
 */
public class AccountLoginFragment extends BaseTvScreen implements ValueCallback<ServiceInfo2, ServiceException>, AccountLoginScreen.CredentialsListener {

    /**
     * Host activity, used to build the screen and to resolve localized error messages.
     */
    private Context context;

    /**
     * Shared repository instance; login results come back through onValue and onError, codebox
     * availability through an anonymous callback.
     */
    private AccountRepository accountDataSource;

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(AccountLoginFragment.class);

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String screenType, Bundle args) {
        // Delegates so the returned view provider is the typed login screen.
        return createScreen(inflater, container, screenType, args);
    }

    /**
     * Default constructor.
     * @param host non null hosting UI
     * @param configProvider configProvider
     * @param args arguments
     */
    public AccountLoginFragment(ActivityHost host, ConfigProvider configProvider, Bundle args) {
        super(host, args);
        this.context = host.getActivity();
        this.accountDataSource = AccountRepository.getInstance(configProvider);
    }

    /**
     * Called when an account is loaded
     *
     * @param account account information
     */
    @Override
    public void onValue(ServiceInfo2 account) {

        // The screen can be released before the asynchronous result arrives, so progress is hidden
        // only if it still exists.
        if (screen!= null) ((AccountLoginScreen) screen).hideAuthenticating();

        if (account != null) {
            Bundle args = new Bundle();
            // The loaded account travels back under this key; a null account goes back with no
            // arguments.
            args.putSerializable("NC_LOGIN_ACCOUNT",account);
            ((SFRTvApplication)app).getNavigator().goBack(args);
        }
        else {
            ((SFRTvApplication)app).getNavigator().goBack();
        }
    }

    @Override
    public void onError (ServiceException error) {
        if (screen!= null) {

            final AccountLoginScreen screen = (AccountLoginScreen) this.screen;
            screen.hideAuthenticating();
            // Bad account parameters are passed back to the previous screen under
            // "NC_LOGIN_ACCOUNT_ERROR". They are not shown inline on this screen.
            if (error.getErrorType()== ServiceException.badAccountParameters) {
                final Bundle args = new Bundle();
                args.putSerializable("NC_LOGIN_ACCOUNT_ERROR",error);
                ((SFRTvApplication) app).getNavigator().goBack(args);
            }
            else {
                // Other error types stay on this screen as localized text, with a generic
                // unavailable message when no text is found for the type.
                final String message = AuthException.localizedMessageFor(context, error.getErrorType());
                if (StringUtils.isNotEmpty(message)) {
                    screen.showError(message);
                }
                else {
                    screen.showError(R.string.error_message_indisponible);
                }
            }
        }
    }

    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(String screenType, Bundle args) {
        // Always the outer panel, whatever the screen type or arguments.
        return KeyHandlingScreen.PanelPosition.OUTER;
    }

    @Override
    public void submit(String login, String password, String hbbtvCode) {

        if (screen!= null) {

            final AccountLoginScreen screen = (AccountLoginScreen) this.screen;
            // A non-empty code wins over credentials: login "a", password "b" and code "123" take
            // the code path.
            final boolean isAuthByStbCode   = StringUtils.isNotEmpty(hbbtvCode);
            // Both fields must be non-empty; login "a" with an empty password counts as no
            // credentials.
            final boolean isAuthByCredentials = StringUtils.isNotEmpty(login) && StringUtils.isNotEmpty(password);

            // Error and progress are reset before each attempt so a previous failure does not
            // linger.
            screen.clearError();
            screen.hideAuthenticating();
            if (isAuthByStbCode) {
                screen.showAuthenticating();
                accountDataSource.createSFRAccountFromStbCode(ServiceInfo2.Source.NC,hbbtvCode,this);
            }
            else if (isAuthByCredentials) {
                screen.showAuthenticating();
                accountDataSource.createSFRAccountFromCredentials(ServiceInfo2.Source.NC,
                        ServiceInfo2.Kind.FIXE,login,password,this);
            }
            // Error
            else {
                // Reached when there is no code and at least one credential field is empty.
                screen.showError(R.string.accountmgr_error_login_invalid);
            }
        }
    }

    public AccountLoginScreen createScreen (LayoutInflater inflater, ViewGroup container, String screenType, Bundle args) {

        // The base inflation runs first; a new screen is built only when none exists yet.
        super.inflateScreen(inflater, container, screenType, args);

        if (screen == null) {
            // The application object is cast to ConfigProvider to reach the event dispatcher the
            // screen needs.
            final AppEventListenerRegistry appEventListenerRegistry = ((ConfigProvider)app).getServiceProvider().getEventDispatcher();
            screen = new AccountLoginScreen(context,appEventListenerRegistry,this);
        }

        activity.setTitle(R.string.accountmgr_login_title);
        // Check if Codebox is available
        accountDataSource.checkNcBoxAvailable(new ValueCallback<Boolean, AccountService2.AccountException>() {
            @Override
            public void onValue(Boolean value) {
                // The answer is asynchronous and may arrive after the screen was released.
                if (screen != null) {
                    ((AccountLoginScreen) screen).setCodeboxVisible(value.booleanValue());
                    ((AccountLoginScreen) screen).hideAuthenticating();
                }
            }

            // A failure leaves codebox visibility unchanged.
            @Override
            public void onError(AccountService2.AccountException error) {

            }
        });
        // Mettre à jour les credentials
        ((AccountLoginScreen) screen).fillCredentials(null,null);
        // The same instance is kept in screen for later callbacks.
        return (AccountLoginScreen) screen;
    }

    /**
     * Cleanup screen
     * @param title titre
     */
    @Override
    public void onTitleChanged(String title) {
        // Releasing and nulling the screen makes the next createScreen build a fresh one and makes
        // late callbacks skip the update.
        super.onTitleChanged(title);
        if (screen != null) {
            ((AccountLoginScreen) screen).release();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        // Opening this screen requires the "/ncauth" permission.
        return new String[]{
                "/ncauth"
        };
    }

}
