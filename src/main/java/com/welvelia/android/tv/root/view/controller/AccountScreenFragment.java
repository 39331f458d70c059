package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.ValueMatcher;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.root.data.account.AccountRepository;
import com.welvelia.android.tv.root.view.screen.AccountScreen;
import com.welvelia.android.tv.service.ConfigProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment service de base pour les écrans de gestion du compte
 *
 */
public abstract class AccountScreenFragment<Screen extends AccountScreen> extends BaseTvScreen implements ValueMatcher {

    /**
     * Filled from "pre_filled_sfr_account" when present. Otherwise it keeps its earlier value.
     */
    protected Subscription accountInfo;

    /** Réfère si l'écran est en overlay. */
    protected boolean inOverlay = false;

    /** Réfère si l'on ne souhaite pas appliquer de background. */
    protected boolean doNotApplyBackground = false;

    protected boolean skipFlag = false;

    /** Réfère si l'on a parcourus les écrans d'info dûs à une erreur. */
    protected boolean backFromErrorScreen = false;

    protected boolean needsReload = false;

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(AccountScreenFragment.class);

    /** Titre passé dans les arguments de l'écran. */
    protected String screenTitle = null;

    /** Description passée dans les arguments de l'écran. */
    protected String screenDescription = null;

    /** ScreenType passé dans les arguments de l'écran. */
    protected String screenType = null;

    /** Data source for account api . */
    protected final AccountRepository accountDataSource;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String screenType, Bundle args) {
        // createScreen calls super.inflateScreen, so this override does not recurse.
        return createScreen(inflater, container, screenType, args);
    }

    /**
     * Default constructor.
     *
     * @param host hosting activity
     * @param args arguments of the screen
     */
    public AccountScreenFragment(ActivityHost host, Bundle args) {
        super(host, args);

        // The application object must implement ConfigProvider, or this cast fails at
        // construction.
        accountDataSource = AccountRepository.getInstance((ConfigProvider) app);
    }

    /**
     * Crée l'écran.
     *
     * @param inflater layout inflater
     * @param container container
     * @param screenType screen type
     * @param args screen arguments
     * @return kept screen
     */
    public Screen createScreen (LayoutInflater inflater, ViewGroup container, String screenType, Bundle args) {

        // With null args, every field keeps its current value.
        if (args != null) {
            // Init. du screenType
            if (args.containsKey("account_screen_title")) screenTitle = args.getString("account_screen_title");
            if (args.containsKey("account_screen_description")) screenDescription = args.getString("account_screen_description");
            if (args.containsKey("account_screen_type")) this.screenType = args.getString("account_screen_type");

            // inOverlay and doNotApplyBackground fall back to false when their key is absent.
            // Title, description, type, backFromErrorScreen and accountInfo keep stale values
            // across re-creation.
            if (args.containsKey("in_overlay")) this.inOverlay = args.getBoolean("in_overlay");
            else this.inOverlay = false;

            if (args.containsKey("do_not_apply_background"))  this.doNotApplyBackground = args.getBoolean("do_not_apply_background");
            else this.doNotApplyBackground = false;

            if (args.containsKey("back_from_error_screen")) this.backFromErrorScreen = args.getBoolean("back_from_error_screen");

            if (args.containsKey("pre_filled_sfr_account")) this.accountInfo = (Subscription) args.getSerializable("pre_filled_sfr_account");
        }

        // This is an unchecked cast. The base screen must really be of type Screen, or the failure
        // shows up at the caller.
        return (Screen) super.inflateScreen(inflater, container, screenType, args);
    }

    @Override
    protected void applyDefaultBackground() {
        // Set a background image
        refreshBackground();
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void onEnter() {}

    public void onExit() {}

    @Override
    public String[] requiredPermissions() {
        // Permission required by all account screens unless a subclass overrides it.
        return new String[] { "/account" };
    }

}
