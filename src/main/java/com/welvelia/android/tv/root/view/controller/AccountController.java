/*
 * Runs the account login screen: it builds a LoginScreen2, attaches two AuthCallback listeners and
 * a screen listener, and chooses which account providers the login view offers. When no account
 * type is forced, applyAccountType first asks AccountRepository for the active fix, mobile and
 * combined subscriptions, stores them in the shared AccountState, and calls itself again with a
 * concrete type, which then loads the selectable logins. Choosing a listed login goes through
 * linkAccount and typed credentials go through performLogin; on success both update the login view
 * and leave the screen through mainAuthListener.onCancel. onTitleChanged resets the state and
 * drops the screen, so the repository callbacks check screen before touching the view.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.auth.AccountProviderItem;
import com.welvelia.android.auth.AuthCallback;
import com.welvelia.android.cast.ui.CastFtuOverlay;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.model.common.ThreeValueCallback;
import com.welvelia.android.tv.model.common.ValueCallback;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.subscription.Reference;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.account.AccountRepository;
import com.welvelia.android.tv.root.helpers.ErrorHandler2;
import com.welvelia.android.tv.root.view.screen.AccountScreen;
import com.welvelia.android.tv.root.view.screen.LoginScreen2;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * From AccountScreenFragment it uses screen, activity, app, inOverlay, doNotApplyBackground,
 * skipFlag and menuHelper; screen is held as its base type and is cast to LoginScreen2 wherever it
 * is used.
 */
public class AccountController extends AccountScreenFragment {

    private static final org.slf4j.Logger   LOG = org.slf4j.LoggerFactory.getLogger(AccountController.class);

    /**
     * These four instances are compared by identity in performLogin, so the login view must hand
     * back these same objects, not copies, for a provider to be recognised.
     */
    static final AccountProviderItem marqueBlancheProvider;
    static final AccountProviderItem sfrProvider;
    static final AccountProviderItem redProvider;
    static final AccountProviderItem numericableProvider;
    /**
     * Sent as "back_from_error_account" when mainAuthListener.onCancel leaves the screen; it turns
     * true as soon as credentials are submitted and again after a successful login or link.
     */
    private boolean backFromErrorAccount = false;
    /**
     * Filled by asynchronous repository callbacks and replaced with an empty instance in
     * onTitleChanged, so its fields may be null at any time.
     */
    private AccountState state = new AccountState();
    /**
     * Set only after a listed login has been sent to linkAccount; createLoginScreen reads it once
     * and then clears it.
     */
    private String lastAccountId = null;

    static {
        // Built with the six-argument constructor and has no logo or name resource, only a title;
        // the other three providers use the five-argument form.
        marqueBlancheProvider = new AccountProviderItem(
                null,
                null,
                Integer.valueOf(R.string.generic_login_default_title),
                R.color.generic_login_sfr_button_background_color,
                R.color.generic_login_sfr_dialog_background_color,
                false
        );
        sfrProvider = new AccountProviderItem(
                Integer.valueOf(R.drawable.generic_login_sfr_logo),
                Integer.valueOf(R.string.generic_login_sfr_name),
                Integer.valueOf(R.string.generic_login_sfr_title),
                R.color.generic_login_sfr_button_background_color,
                R.color.generic_login_sfr_dialog_background_color
        );
        redProvider = new AccountProviderItem(
                Integer.valueOf(R.drawable.generic_login_red_logo),
                Integer.valueOf(R.string.generic_login_red_name),
                Integer.valueOf(R.string.generic_login_red_title),
                R.color.generic_login_red_button_background_color,
                R.color.generic_login_red_dialog_background_color
        );
        numericableProvider = new AccountProviderItem(
                Integer.valueOf(R.drawable.generic_login_numericable_logo),
                Integer.valueOf(R.string.generic_login_numericable_name),
                Integer.valueOf(R.string.generic_login_numericable_title),
                R.color.generic_login_numericable_button_background_color,
                R.color.generic_login_numericable_dialog_background_color
        );
    }

    /**
     * applyAccountType maps each value to a selected provider and a set of alternatives; ALL has
     * no case of its own and takes the default branch.
     */
    public enum AccountType {
        ALL, FIX, MOBILE, NC_LEGACY, MARQUE_BLANCHE
    }

    /**
     * Account state
     */
    private final class AccountState {

        /**
         * The last type passed to applyAccountType, which may be null while active accounts are
         * still being fetched.
         */
        AccountType accountType;

        /**
         * Set from getActiveAccounts; a null here means no such subscription was returned, and the
         * null pattern decides both the account type and the kind used by performLogin and
         * onCredentialsEntered.
         */
        public Subscription fixAccount;

        public Subscription mobileAccount;

        public Subscription combinedAccount;

        /**
         * References from listAccountManagerReferences; their keys are the strings shown in the
         * login list, and onCredentialsEntered looks the chosen id up among them.
         */
        public List<Reference> availableLogins;

    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String contentTitle, Bundle arguments) {
        // Both inflate paths build the same LoginScreen2 through createLoginScreen.
        return createLoginScreen(inflater, container, contentTitle, arguments);
    }

    @Override
    public AccountScreen createScreen(LayoutInflater inflater, ViewGroup container, String contentTitle, Bundle arguments) {
        return createLoginScreen(inflater, container, contentTitle, arguments);
    }

    /**
     * The same "/account" path is the tag passed to handleError when a login or link fails.
     */
    @Override
    public String[] requiredPermissions() {
        return new String[]{"/account"};
    }

    /**
     * account dialog listener
     */
    AuthCallback reinitAuthListener = new AuthCallback() {
        // This listener serves the secondary login dialog opened from
        // mainAuthListener.onAccountSelected; closing the dialog is its reply to a cancel or an
        // entered account id.
        @Override
        public void onCancel() {
            if (screen != null) {
                ((LoginScreen2) screen).dismissDialog();
            }
        }

        @Override
        public void onRetry() {

        }

        @Override
        public void onCredentialsEntered(AccountProviderItem accountProvider, String accountId) {
            if (screen != null) {
                ((LoginScreen2) screen).dismissDialog();
            }
        }

        @Override
        public void onAccountSelected(AccountProviderItem accountProvider) {

        }

        @Override
        public void onCredentialsSubmitted(AccountProviderItem accountProvider, String username, String password) {
            // isDialog is true, so the result is shown in the dialog's login view and the dialog
            // is dismissed on success.
            performLogin(accountProvider, username, password, true);
            // Set right after the login is started, before its result arrives, so a later cancel
            // reports the flag even when the login fails.
            backFromErrorAccount = true;
        }

        @Override
        public void onAccountDeleted(AccountProviderItem accountProvider) {
            if (screen != null) {
                ((LoginScreen2) screen).dismissDialog();
            }
            // Only numericableProvider carries this name resource; for it a fixed web page is
            // opened with an ACTION_VIEW intent, and every other provider gets the popup menu
            // instead.
            if (Integer.valueOf(R.string.generic_login_numericable_name).equals(accountProvider.getNameRes())) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://support.example/reset-code.html"));
                activity.startActivity(intent);
            } else {
                ((LoginScreen2) screen).showPopupMenu(accountProvider);
            }
        }
    };
    private final AccountService2 preferences;
    /**
     * A shared instance obtained from the application cast to ConfigProvider; every account lookup
     * and login in this class goes through it.
     */
    private final AccountRepository accountRepository;

    /**
     * login dialog listener
     */
    AuthCallback mainAuthListener = new AuthCallback() {
        // The common exit of the screen: the back key, a successful performLogin and a successful
        // linkAccount all end here, carrying the current backFromErrorAccount value to the router.
        @Override
        public void onCancel() {
            Bundle b = new Bundle();
            b.putBoolean("back_from_error_account", backFromErrorAccount);
            getRouter().goBack(b);
        }

        @Override
        public void onRetry() {
            AccountController.this.onExit();
        }

        @Override
        public void onCredentialsEntered(AccountProviderItem accountProvider, String accountId) {
            // Both checks are needed because state is replaced on title change and availableLogins
            // is set only after the list call succeeded.
            if (state != null && state.availableLogins != null) {
                Reference reference = null;
                for (Reference r : state.availableLogins) {
                    // Matching ignores case, and each reference's key must be non-null or
                    // equalsIgnoreCase throws.
                    if (r.getKey().equalsIgnoreCase(accountId)) {
                        reference = r;
                        break;
                    }
                }
                if (reference != null) {
                    // The kind requested depends on what is already active: nothing active gives
                    // null, no fix account gives FIXE, a fix account without mobile gives MOBILE,
                    // and both present gives null. Example: fix set, mobile and combined null, so
                    // MOBILE is requested.
                    if (state.fixAccount == null && state.mobileAccount == null && state.combinedAccount == null) {
                        linkAccount(accountProvider, reference, null, false);
                    } else if (state.fixAccount == null) {
                        linkAccount(accountProvider, reference, ServiceInfo2.Kind.FIXE, false);
                    } else if (state.mobileAccount == null) {
                        linkAccount(accountProvider, reference, ServiceInfo2.Kind.MOBILE, false);
                    } else {
                        linkAccount(accountProvider, reference, null, false);
                    }
                    // Remembered for createLoginScreen, which compares it with the login handed back
                    // in the arguments.
                    lastAccountId = reference.getKey();
                } else {
                    // An id that matches none of the listed references shows the default account
                    // error in the main login view.
                    if (screen != null) {
                        ((LoginScreen2) screen).getLoginView().showError(activity.getResources().getString(R.string.default_error_account));
                    }
                }
            } else {
                if (screen != null) {
                    ((LoginScreen2) screen).getLoginView().showError(activity.getResources().getString(R.string.default_error_account));
                }
            }
        }

        @Override
        public void onAccountSelected(AccountProviderItem accountProvider) {
            // Opening the dialog with reinitAuthListener routes everything the dialog reports
            // through that listener rather than this one.
            if (screen != null) {
                ((LoginScreen2) screen).showLoginDialog(accountProvider, reinitAuthListener);
            }
        }

        @Override
        public void onCredentialsSubmitted(AccountProviderItem accountProvider, String username, String password) {
            // isDialog is false, so the outcome is shown in the main login view.
            performLogin(accountProvider, username, password, false);
            backFromErrorAccount = true;
        }

        @Override
        public void onAccountDeleted(AccountProviderItem accountProvider) {
            ((LoginScreen2) screen).showPopupMenu(accountProvider);
        }
    };

    /**
     * Screen listener
     */
    private LoginScreen2.ScreenListener screenListener = new LoginScreen2.ScreenListener() {
        // The password is blanked first and only the login name is forwarded, under the username
        // key, to the "/tv/root/forgot" route.
        @Override
        public void onLogin(LoginModel loginModel) {
            loginModel.setPassword("");

            Bundle b = new Bundle();
            b.putString("com.welvelia.android.accounts.username", loginModel.getLogin());
            ((SFRTvApplication) app).getNavigator().navigate("/tv/root/forgot", b);

        }

        // Removal and help both hand over to other routes with an empty bundle and change nothing
        // locally.
        @Override
        public void onRemoveAccount() {
            ((SFRTvApplication) app).getNavigator().navigate("/tv/root/login/first", new Bundle());

        }

        @Override
        public void onShowHelp() {
            ((SFRTvApplication) app).getNavigator().navigate("/tv/root/login/lost", new Bundle());

        }
    };

    /**
     * app is available once the base constructor returns; both the account service and the
     * repository are taken from it here.
     */
    public AccountController(ActivityHost activity, Bundle b) {
        super(activity, b);
        preferences = ((SFRTvApplication) app).getServiceProvider().getAccountService();
        accountRepository = AccountRepository.getInstance((ConfigProvider) app);
    }

    /**
     * Each call reports a VIEW_ACCOUNT event, configures the screen from the arguments, attaches
     * the listeners, applies the account type and finally calls onEnter.
     */
    public LoginScreen2 createLoginScreen(LayoutInflater inflater, ViewGroup container, String contentTitle, Bundle arguments) {
        // Report the view event
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher()
                .trackEvent(Report.builder()
                        .setType(Report.ReportType.VIEW)
                        .setKey(Report.ReportKey.VIEW_ACCOUNT
                        ).build());
        super.createScreen(inflater, container, contentTitle, arguments);
        String title = null;
        String message = null;

        // A screen kept from an earlier call is reused; onTitleChanged is what sets it back to
        // null.
        if (screen == null) {
            screen = new LoginScreen2(activity, inflater, container);
        }

        String mode = null;

        if (arguments != null) {
            if (arguments.containsKey("account_screen_title")) {
                title = arguments.getString("account_screen_title");
            }
            if (arguments.containsKey("account_screen_description")) {
                message = arguments.getString("account_screen_description");
            }
            if (arguments.containsKey("account_screen_type")) {
                mode = arguments.getString("account_screen_type");
            }
            // Missing keys reset both flags to false; resolvePanel reads the same two keys again.
            if (arguments.containsKey("in_overlay")) {
                inOverlay = arguments.getBoolean("in_overlay");
            } else {
                inOverlay = false;
            }
            if (arguments.containsKey("do_not_apply_background")) {
                doNotApplyBackground = arguments.getBoolean("do_not_apply_background");
            } else {
                doNotApplyBackground = false;
            }
            // When the arguments carry a subscription whose name equals lastAccountId, the login
            // just linked has succeeded and the screen goes back with the flag true. Example:
            // lastAccountId "abc" and subscription name "abc" trigger goBack; a null lastAccountId
            // never matches a named subscription.
            if (arguments.containsKey("SFR_LOGIN_ACCOUNT")) {
                Subscription successfullyAccount = (Subscription) arguments.getSerializable("SFR_LOGIN_ACCOUNT");
                if (successfullyAccount!= null && TextUtils.equals(lastAccountId, successfullyAccount.getName())) {
                    Bundle b = new Bundle();
                    b.putBoolean("back_from_error_account", true);
                    ((SFRTvApplication) app).getNavigator().goBack(b);
                }
            }
        }

        // Cleared after one comparison so that a later return with the same subscription does not
        // go back again.
        lastAccountId = null;

        ((LoginScreen2) screen).setLoginListener(mainAuthListener);
        ((LoginScreen2) screen).setScreenListener(screenListener);

        if (inOverlay) {
            ((LoginScreen2) screen).applyVisibility(true);
            getToolbarController().hide();
        } else {
            ((LoginScreen2) screen).applyVisibility(false);
            getToolbarController().hide();
        }

        // In an overlay the caller's title is shown as a message; otherwise the fixed account page
        // title is used.
        if (inOverlay) {
            ((LoginScreen2) screen).showMessage(title);
        } else {
            ((LoginScreen2) screen).showPage(R.string.account_title);
        }
        ((LoginScreen2) screen).hideMessage(message);

        // A non-empty mode must be the exact name of an AccountScreen.Mode constant, such as
        // "MOBILE_ONLY", or valueOf throws IllegalArgumentException; an empty or missing mode
        // keeps ALL.
        AccountScreen.Mode scrMode = AccountScreen.Mode.ALL;
        if (!TextUtils.isEmpty(mode)) {
            scrMode = AccountScreen.Mode.valueOf(mode);
            switch (scrMode) {
                case FIX_FTTB_ONLY:
                case FIX_DSL_ONLY:
                case FIX_ALL_ONLY: {
                    AccountType requestedType = AccountType.FIX;
                }
                case MOBILE_ONLY: {
                    AccountType requestedType = AccountType.MOBILE;
                    break;
                }
                case ALL:
                    break;
            }
        }

        // Left null unless isMarqueBlanche returns true; a null type makes applyAccountType look
        // up the active accounts first.
        AccountType accountType = null;
        if (isMarqueBlanche()) {
            accountType = AccountType.MARQUE_BLANCHE;
        }
        ((LoginScreen2) screen).setMode(scrMode);

        boolean loginWithoutLoading = false;
        // Only a true "loading_view_back" value hides the progress; a missing key defaults to
        // false.
        if (arguments != null && arguments.getBoolean("loading_view_back", false)) {
            loginWithoutLoading = true;
        }
        if (loginWithoutLoading) {
            ((LoginScreen2) screen).getLoginView().hideProgress();
        }

        applyAccountType(accountType);

        // The toolbar is hidden through the view when one exists and through the toolbar
        // controller otherwise.
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        if (toolbar == null) {
            getToolbarController().hide();
        }
        onEnter();

        return (LoginScreen2) screen;
    }

    /**
     * Returns false here; being protected, a subclass can override it to force the MARQUE_BLANCHE
     * type in createLoginScreen.
     */
    protected boolean isMarqueBlanche() {
        return false;
    }

    /**
     * Shows the login form on every call, then either configures the providers for a known type
     * or, for null, fetches the active accounts and calls back into itself.
     */
    private void applyAccountType(AccountType accountType) {
        ((LoginScreen2) screen).getLoginView().showLoginForm();
        state.accountType = accountType;
        if (accountType != null) {
            switch (accountType) {
                // MARQUE_BLANCHE and NC_LEGACY set a single provider with no alternatives and do
                // not load a login list.
                case MARQUE_BLANCHE:
                    ((LoginScreen2) screen).getLoginView().setAccountSelected(marqueBlancheProvider, false);
                    break;
                case NC_LEGACY:
                    ((LoginScreen2) screen).getLoginView().setAccountSelected(numericableProvider, true);
                    break;
                // MOBILE offers only redProvider as an alternative and lists logins of the MOBILE
                // kind.
                case MOBILE:
                    ((LoginScreen2) screen).getLoginView().setAccountSelected(sfrProvider, false);
                    ArrayList<AccountProviderItem> alternativesMobile = new ArrayList<>();
                    alternativesMobile.add(redProvider);
                    ((LoginScreen2) screen).getLoginView().setAlternativeAccountProviders(alternativesMobile);
                    loadAvailableLogins(ServiceInfo2.Kind.MOBILE);
                    break;
                // FIX offers both redProvider and numericableProvider and lists FIXE logins.
                case FIX:
                    ((LoginScreen2) screen).getLoginView().setAccountSelected(sfrProvider, false);
                    ArrayList<AccountProviderItem> alternativesFix = new ArrayList<>();
                    alternativesFix.add(redProvider);
                    alternativesFix.add(numericableProvider);
                    ((LoginScreen2) screen).getLoginView().setAlternativeAccountProviders(alternativesFix);
                    loadAvailableLogins(ServiceInfo2.Kind.FIXE);
                    break;
                // ALL lands here; a null kind asks for logins of any kind.
                default:
                    ((LoginScreen2) screen).getLoginView().setAccountSelected(sfrProvider, false);
                    ArrayList<AccountProviderItem> alternatives = new ArrayList<>();
                    alternatives.add(redProvider);
                    alternatives.add(numericableProvider);
                    ((LoginScreen2) screen).getLoginView().setAlternativeAccountProviders(alternatives);
                    loadAvailableLogins((ServiceInfo2.Kind) null);
                    break;
            }
        } else {
            // The account type is not known yet, so the active accounts are fetched first and this
            // method runs again with a concrete type. A combined account falls back to every
            // provider.
            accountRepository.getActiveAccounts(new ThreeValueCallback<Subscription, Subscription, Subscription, AccountService2.AccountException>() {
                @Override
                public void onSuccess(Subscription fixAccount, Subscription mobileAccount, Subscription combinedAccount) {
                    state.fixAccount = fixAccount;
                    state.mobileAccount = mobileAccount;
                    state.combinedAccount = combinedAccount;

                    // The screen may have been released while the request was running, in which
                    // case the stored accounts are kept but nothing is applied.
                    if (screen != null) {
                        // Example: fix account set, mobile and combined null gives MOBILE; a
                        // non-null combined account always gives ALL, as do two separate accounts
                        // or none.
                        if (state.fixAccount == null && state.mobileAccount == null && state.combinedAccount == null) {
                            applyAccountType(AccountType.ALL);
                        } else if (state.combinedAccount == null) {
                            if (state.fixAccount == null) {
                                applyAccountType(AccountType.FIX);
                            } else if (state.mobileAccount == null) {
                                applyAccountType(AccountType.MOBILE);
                            } else {
                                applyAccountType(AccountType.ALL);
                            }
                        } else {
                            applyAccountType(AccountType.ALL);
                        }
                    }
                }

                @Override
                public void onError(AccountService2.AccountException e) {
                    // A failed lookup also falls back to ALL, so the form still shows every
                    // provider.
                    if (screen != null) {
                        applyAccountType(AccountType.ALL);
                    }
                }
            });
        }
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The back key is consumed here and routed to mainAuthListener.onCancel, so the base class
     * never handles it; every other key is passed to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mainAuthListener.onCancel();
                consumed = true;
                break;
            default:
                consumed = super.onKeyUp(keyCode, event);
        }

        return consumed;
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    /**
     * Reads the overlay and background flags itself, before createLoginScreen runs. skipFlag
     * depends only on whether "loading_view_back" is present, not on its value. On a tablet the
     * panel is OUTER unless shown in an overlay; otherwise it is always INNER.
     */
    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(String contentTitle, Bundle arguments) {
        if (arguments != null && arguments.containsKey("in_overlay")) {
            inOverlay = arguments.getBoolean("in_overlay");
        } else {
            inOverlay = false;
        }
        if (arguments != null && arguments.containsKey("do_not_apply_background")) {
            doNotApplyBackground = arguments.getBoolean("do_not_apply_background");
        } else {
            doNotApplyBackground = false;
        }
        if (arguments != null && arguments.containsKey("loading_view_back")) {
            skipFlag = true;
        } else {
            skipFlag = false;
        }
        return SystemBarPadding.isTablet(activity) ?
                (inOverlay ? KeyHandlingScreen.PanelPosition.INNER : KeyHandlingScreen.PanelPosition.OUTER) :
        KeyHandlingScreen.PanelPosition.INNER;
    }

    /**
     * Starts a fresh AccountState, marks the cast intro overlay to show when the user is logged
     * in, then releases the screen and sets it to null so pending callbacks stop updating it.
     */
    @Override
    public void onTitleChanged(String contentTitle) {
        state = new AccountState();
        if (((SFRTvApplication) app).getServiceProvider().getService(AppContext.class).isLoggedIn()) {
            CastFtuOverlay.setShouldShow(activity, true);
        }
        super.onTitleChanged(contentTitle);
        if (screen != null) {
            // The background is refreshed before release unless the arguments asked not to apply
            // one.
            if (!doNotApplyBackground) {
                refreshBackground();
            }
            ((LoginScreen2) screen).release();
            screen = null;
        }

    }

    /**
     * Does nothing without a screen. It shows progress and clears the list first so logins from an
     * earlier kind are not shown while the request runs.
     */
    private void loadAvailableLogins(ServiceInfo2.Kind serviceInfoType) {
        if (screen != null) {
            ((LoginScreen2) screen).getLoginView().showProgress();
            final ArrayList<String> availableLogins = new ArrayList<>();
            ((LoginScreen2) screen).getLoginView().setAvailableLogins(availableLogins);
            accountRepository.listAccountManagerReferences(ServiceInfo2.Source.SFR_ACCOUNT, serviceInfoType, new ValueCallback<List<Reference>, AccountService2.AccountException>() {
                @Override
                public void onValue(List<Reference> accounts) {
                    // Save state
                    state.availableLogins = accounts;
                    if (screen != null) {
                        ArrayList<String> accountNames = new ArrayList<>();
                        for (Reference r : accounts) {
                            accountNames.add(r.getKey());
                        }
                        ((LoginScreen2) screen).getLoginView().setAvailableLogins(accountNames);
                    }
                }

                @Override
                public void onError(AccountService2.AccountException e) {
                    // On failure the list is shown empty and state.availableLogins keeps its
                    // earlier value, which after a reset is null, so onCredentialsEntered then
                    // reports the default error.
                    if (screen != null) {
                        ArrayList<String> availableLogins = new ArrayList<>();
                        ((LoginScreen2) screen).getLoginView().setAvailableLogins(availableLogins);
                    }
                }
            });
        }
    }

    /**
     * Created once and reused; its error listener writes to the dialog's login view while the
     * dialog is showing and to the main login view otherwise.
     */
    @Override
    public ErrorHandler2 getMenuHelper() {
        if (menuHelper == null) {
            menuHelper = new ErrorHandler2(activity, (ConfigProvider) app, this, new ErrorHandler2.ErrorListener() {
                @Override
                public void onError(String tag, String message, Exception e) {
                    if (screen != null) {
                        (((LoginScreen2) screen).isDialogShowing() ?
                                ((LoginScreen2) screen).getDialogLoginView() : ((LoginScreen2) screen).getLoginView()).showError(message);
                    }
                }

                @Override
                public void onRetry() {
                }
            });
        }
        return menuHelper;
    }

    /**
     * Both matchers return false regardless of their argument.
     */
    @Override
    public boolean matchesCode(int code) {
        return false;
    }

    @Override
    public boolean matchesState(boolean isConnected) {
        return false;
    }

    /**
     * The kind requested is the one still missing: a fix account gives MOBILE, otherwise a mobile
     * account gives FIXE, otherwise null. Example: state.fixAccount set and mobileAccount null
     * gives MOBILE.
     */
    private void performLogin(final AccountProviderItem accountProvider, String username, String password, final boolean isDialog) {
        ServiceInfo2.Kind kind = null;
        if (state.fixAccount != null) {
            kind = ServiceInfo2.Kind.MOBILE;
        } else if (state.mobileAccount != null) {
            kind = ServiceInfo2.Kind.FIXE;
        }

        ValueCallback<ServiceInfo2, ServiceException> callback = new ValueCallback<ServiceInfo2, ServiceException>() {

            @Override
            public void onValue(ServiceInfo2 serviceInfo) {
                // On success the result goes to the dialog or main view chosen by isDialog, the
                // dialog is closed if it was used, and the screen is left through
                // mainAuthListener.onCancel before the background refresh.
                backFromErrorAccount = true;
                if (screen != null) {
                    (isDialog ? ((LoginScreen2) screen).getDialogLoginView() : ((LoginScreen2) screen).getLoginView()).onConnected(serviceInfo);
                    if (isDialog) {
                        ((LoginScreen2) screen).dismissDialog();
                    }
                    mainAuthListener.onCancel();
                    refreshBackground();

                }
            }

            @Override
            public void onError(ServiceException e) {
                if (screen != null) {
                    if (e instanceof Exception) {
                        // Failures are passed to getMenuHelper under the "/account" tag, whose
                        // listener shows the message in the dialog or the main login view.
                        getMenuHelper().handleError("/account", e);
                    } else {
                        (isDialog ? ((LoginScreen2) screen).getDialogLoginView() : ((LoginScreen2) screen).getLoginView()).showError(activity.getResources().getString(R.string.default_error_account));
                    }
                }
            }
        };

        // Providers are recognised by identity: redProvider and marqueBlancheProvider use the same
        // call as sfrProvider, numericableProvider uses the NC source and always asks for FIXE,
        // and any other object fails at once through the callback with a not-implemented
        // exception.
        if (accountProvider == sfrProvider) {
            accountRepository.createSFRAccountFromCredentials(ServiceInfo2.Source.SFR_ACCOUNT, kind, username, password, callback);
        } else if (accountProvider == redProvider) {
            accountRepository.createSFRAccountFromCredentials(ServiceInfo2.Source.SFR_ACCOUNT, kind, username, password, callback);
        } else if (accountProvider == numericableProvider) {
            accountRepository.createSFRAccountFromCredentials(ServiceInfo2.Source.NC, ServiceInfo2.Kind.FIXE, username, password, callback);
        } else if (accountProvider == marqueBlancheProvider) {
            accountRepository.createSFRAccountFromCredentials(ServiceInfo2.Source.SFR_ACCOUNT, kind, username, password, callback);
        } else {
            callback.onError(new AccountService2.AccountException(ServiceException.notImplementedException,
                    "Not supported " + AccountProviderItem.class.getSimpleName() + ": " + accountProvider));
        }
    }

    /**
     * Links an existing listed login instead of submitting credentials; on success it shows the
     * subscription in the main login view, refreshes the background and then leaves through
     * mainAuthListener.onCancel.
     */
    private void linkAccount(final AccountProviderItem accountProvider, Reference login, ServiceInfo2.Kind kind, boolean isDialog) {
        accountRepository.createSFRAccountFromGivenAccount(
                ServiceInfo2.Source.SFR_ACCOUNT,
                login,
                kind,
                true,
                new ValueCallback<Subscription, ServiceException>() {
                    @Override
                    public void onValue(Subscription subscription) {
                        backFromErrorAccount = true;
                        if (screen != null) {
                            ((LoginScreen2) screen).getLoginView().onConnected(subscription);
                            backFromErrorAccount = true;
                            refreshBackground();
                            mainAuthListener.onCancel();
                        }
                    }

                    @Override
                    public void onError(ServiceException e) {
                        if (screen != null) {
                            // A failed link is passed to getMenuHelper, which shows the message in
                            // whichever login view is visible.
                            getMenuHelper().handleError("/account", e);
                        }
                    }
                }
        );
    }
}
