/*
 * Controls the settings hub. Each inflation reports a view event, titles the toolbar, reuses or
 * builds a SettingsHubScreen, clears its account views and requests active accounts. It then adds
 * the optional entries (restart warning, downloads, apps) that the offer type and feature config
 * allow. The three account fields cache the last successful answer from the shared
 * AccountRepository; bindAccounts and the connected-devices routing both read them. Item clicks
 * arrive in onSettingItemClicked, which either disconnects an account and reloads the list or
 * builds a Bundle and navigates to a route.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.common.ResultCallback2;
import com.welvelia.android.tv.model.common.ThreeValueCallback;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.account.AccountRepository;
import com.welvelia.android.tv.root.view.screen.SettingsHubScreen;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ConfigProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * <p>Contrôleur pour l'écran principal des préférences.</p>
 *
 *
 */
public class SettingsHomeController extends BaseTvScreen
        implements SettingsHubScreen.SettingsItemListener {

    private static final Logger logger = LoggerFactory.getLogger(SettingsHomeController.class);

    /**
     * Set only by a successful getActiveAccounts. An error leaves the previous values in place,
     * and any of the three may be null.
     */
    private Subscription fixeAccount;
    private Subscription mobileAccount;
    private Subscription ottAccount;

    /**
     * Passed to clearActiveAccount; every event it receives is ignored.
     */
    private EventListener2 accountListener = new EventListener2() {
        @Override
        public void onEvent(EventType type, String errorText) {
            // Nothing
        }
    };

    private final AccountRepository accountRepository;

    /**
     * Constructeur.
     */
    public SettingsHomeController(ActivityHost host, Bundle arguments) {
        super(host, arguments);
        // Shared repository instance; the application must be a ConfigProvider.
        accountRepository = AccountRepository.getInstance((ConfigProvider) app);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String topScreenPath, Bundle parentBundle) {
        return createHomeScreen(inflater, container, topScreenPath, parentBundle);
    }

    /**
     * clearScreen runs before loadAccounts, so old account views are gone before the asynchronous
     * bind. The optional items are added again on every inflation.
     */
    public SettingsHubScreen createHomeScreen(LayoutInflater inflater, ViewGroup container, String topScreenPath, Bundle parentBundle) {

        // TCA
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(
                Report.builder()
                        .setType(Report.ReportType.VIEW)
                        .setKey(Report.ReportKey.VIEW_SETTINGS_HOME)
                        .build());

        // Définition du titre
        getToolbarController().show();
        Toolbar toolbar = getToolbarController().getToolbar();
        // The toolbar may be absent, in which case no title is set.
        if (toolbar != null) {
            toolbar.setTitle(R.string.tv_settings_hub_title);
        }

        // Init de l'écran principal
        super.inflateScreen(inflater, container, topScreenPath, parentBundle);
        if (screen == null) {
            screen = new SettingsHubScreen(activity, inflater, container);
            ((SettingsHubScreen) screen).setListener(this);
        }

        clearScreen();

        // Comptes
        loadAccounts();

        // Emplacement vide ?
        initEmpty();

        // Alertes éventuelles
        updateWarnings();

        // Entrée des téléchargements selon l'offre
        updateLoginPrompt();

        // Télécharger des applis ?
        if (((SFRTvApplication) app).getServiceProvider().getFeatureConfig().isSfrAppsEnabled()) {
            ((SettingsHubScreen) screen).showSfrAppsItem();
        }

        return (SettingsHubScreen) screen;
    }

    @Override
    public void onTitleChanged(String newTitle) {
        super.onTitleChanged(newTitle);
        // Releasing and nulling the screen makes pending account callbacks do nothing and forces a
        // new SettingsHubScreen on the next inflation.
        if (screen != null){
            ((SettingsHubScreen) screen).release();
            screen = null;
        }
    }

    @Override
    public void onHide() {
        super.onHide();

        // Rien
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] {
                "/settings"
        };
    }

    private void initEmpty() {
    }

    /**
     * Affiche l'entrée dédiée si des raisons d'instabilité sont remontées,
     * sauf pour certaines offres.
     */
    private void updateWarnings() {
        // Offers listed in these cases never show the restart entry. Any other offer shows it only
        // when the screen exists, the unstable-warning flag is on and the network reports at least
        // one unstable reason; a null or empty list shows nothing.
        switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
            case BOX_ADSL:
            case BOX_ADSL_MB:
            case BOX_2P_SFR:
            case BOX_2P_STARBUCK_SFR:
            case BOX_FTTB_NUMERICABLE:
            case BOX_FTTB_RED_FIBRE_SFR:
            case MOBILE_SFR:
            case MOBILE_SRR:
                break;
            default:
                List<String> unstableReasons = ((SFRTvApplication) app).getServiceProvider().getNetwork().getStatus().getUnstableReasons();
                if (this.screen != null && ((SFRTvApplication) app).getServiceProvider().getFeatureConfig().isUnstableWarningEnabled() && unstableReasons != null && !unstableReasons.isEmpty()) {
                    ((SettingsHubScreen) this.screen).showRestartItem();
                }
                break;
        }
    }

    /**
     * Affiche l'entrée des téléchargements, sauf pour certaines offres.
     */
    private void updateLoginPrompt() {
        // BOX_2P_SFR and MOBILE_SRR get no downloads entry. Every other offer gets it whenever a
        // screen exists.
        switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
            case BOX_2P_SFR:
            case MOBILE_SRR:
                break;
            default:
                if (this.screen != null) {
                    ((SettingsHubScreen) this.screen).showDownloadsItem();
                }
                break;
        }
    }

    private void loadAccounts() {
        // On error the cached accounts are bound again unchanged, so the screen keeps showing the
        // last known state.
        accountRepository.getActiveAccounts(new ThreeValueCallback<Subscription, Subscription, Subscription, AccountService2.AccountException>() {
            @Override
            public void onSuccess(Subscription fix, Subscription mobile, Subscription ott) {
                fixeAccount = fix;
                mobileAccount = mobile;
                ottAccount = ott;
                if (screen != null) {
                    refreshAccounts();
                }
            }

            @Override
            public void onError(AccountService2.AccountException e) {
                if (screen != null) {
                    refreshAccounts();
                }
            }
        });
    }

    /**
     * Réinit le compte spécifié.
     * @param kind
     */
    private void disconnectAccount(ServiceInfo2.Kind kind) {

        // Whether clearing succeeds or fails, the accounts are reloaded so the hub reflects what
        // the repository now holds.
        accountRepository.clearActiveAccount(kind, accountListener, new ResultCallback2<ServiceException>() {
            @Override
            public void onSuccess() {
                // On recharge les comptes
                if (screen != null) {
                    loadAccounts();
                }
            }

            @Override
            public void onError(ServiceException e) {
                // On recharge les comptes
                if (screen != null) {
                    loadAccounts();
                }
            }
        });
    }

    /**
     * Affiche les comptes chargés.
     */
    private void refreshAccounts() {
        // Binds the three cached fields together, nulls included.
        if (screen != null) {
            ((SettingsHubScreen) screen).bindAccounts(fixeAccount, mobileAccount, ottAccount);
        }
    }

    private void clearScreen() {
        if (screen != null) {
            ((SettingsHubScreen) screen).releaseAccountViews();
        }
    }

    @Override
    public void onSettingItemClicked(SettingsHubScreen.SettingItem source) {
        // A new Bundle is made for each click. Several routes add the tca_bkb_dtu flag before
        // navigating.
        Bundle data = new Bundle();
        switch (source) {
            // All three add-account items open the same generic login route, outside an overlay.
            case ADD_ACCOUNT_DEFAULT:
            case ADD_ACCOUNT_FIX:
            case ADD_ACCOUNT_MOBILE:
                data.putString("account_screen_title",
                        activity.getResources().getString(R.string.account_header_title_generic));
                data.putString("account_screen_description",
                        activity.getResources().getString(R.string.account_header_description_generic));
                data.putBoolean("in_overlay", false);
                // On affiche l'écran de login
                getRouter().navigate("/account", data);
                break;
            case DISCONNECT_ACCOUNT_FIX:
                disconnectAccount(ServiceInfo2.Kind.FIXE);
                break;
            case DISCONNECT_ACCOUNT_MOBILE:
                disconnectAccount(ServiceInfo2.Kind.MOBILE);
                break;
            case DISCONNECT_ACCOUNT_OTT:
                disconnectAccount(ServiceInfo2.Kind.OTT);
                break;
            // The route and keys depend on the offer type and on which cached accounts are loaded.
            // If the accounts have not arrived yet, the fields are null and the fallback branches
            // apply.
            case CONNECTED_DEVICES:
                data.putBoolean("tca_bkb_dtu", true);

                switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
                    // These offers always open the tabbed screen and pass the fixed account's
                    // name when fixeAccount is loaded, null otherwise. The mobile
                    // login is added only when a mobile account exists.
                    case BOX_FTTB_NUMERICABLE:
                    case BOX_FTTB_RED_FIBRE_SFR:
                    case BOX_FTTB_SFR:
                    case BOX_FTTB_MB:
                        if (mobileAccount != null) {
                            data.putString("fixeAccountLogin", fixeAccount != null ? fixeAccount.getDisplayName() : null);
                            data.putString("mobileAccountLogin", mobileAccount.getDisplayName());
                            getRouter().navigate("/settings/tab/attached_devices", data);
                        } else {
                            data.putString("fixeAccountLogin", fixeAccount != null ? fixeAccount.getDisplayName() : null);
                            getRouter().navigate("/settings/tab/attached_devices", data);
                        }
                        break;
                    default:
                        // Both accounts lead to the tabbed screen with two logins, and mobile
                        // alone leads to the mobile screen with accountLogin. Fixe alone, or
                        // neither account, leads to the fixe screen, with accountLogin set only
                        // when fixe exists. For example, mobile set and fixe null navigates to
                        // /settings/attached_devices/mobile.
                        if (mobileAccount != null && fixeAccount != null) {
                            data.putString("fixeAccountLogin", fixeAccount.getDisplayName());
                            data.putString("mobileAccountLogin", mobileAccount.getDisplayName());
                            getRouter().navigate("/settings/tab/attached_devices", data);
                        } else if (mobileAccount != null) {
                            data.putString("accountLogin", mobileAccount.getDisplayName());
                            getRouter().navigate("/settings/attached_devices/mobile", data);
                        } else if (fixeAccount != null) {
                            data.putString("accountLogin", fixeAccount.getDisplayName());
                            getRouter().navigate("/settings/attached_devices/fixe", data);
                        } else {
                            getRouter().navigate("/settings/attached_devices/fixe", data);
                        }
                        break;
                }
                break;

            case ALERT:
                data.putBoolean("tca_bkb_dtu", true);
                getRouter().navigate("/settings/alert", data);
                break;
            case VIDEO_MODE:
                data.putBoolean("tca_bkb_dtu", true);
                getRouter().navigate("/settings/videomode", data);
                break;
            case FAVORITE_CHANNELS:
                getRouter().navigate("/settings/favorites", data);
                break;
            case RESTART:
                data.putBoolean("tca_bkb_dtu", true);
                getRouter().navigate("/settings/restart", data);
                break;
            case BANDWIDTH_TEST:
                getRouter().navigate("/settings/test_bandwidth", data);
                break;
            case STORAGE:
                getRouter().navigate("/settings/storage", data);
                break;
            case NOTIFICATIONS:
                getRouter().navigate("/settings/notifications", data);
                break;
            case DOWNLOADS:
                getRouter().navigate("/settings/download", data);
                break;
            case BACKGROUND:
                getRouter().navigate("/settings/background", data);
                break;
            case REINIT:
                data.putBoolean("tca_bkb_dtu", true);
                getRouter().navigate("/settings/reinit", data);
                break;
            case VERSION:
                getRouter().navigate("/settings/version", data);
                break;
            case LEGAL:
                data.putString("ac_bst", activity.getString(R.string.tv_settings_hub_about_legal));

                // Redirection vers l'écran conditions d'utilisation
                final String webviewUrl = ((SFRTvApplication) app).getServiceProvider().getFeatureConfig().getLegalUrl();

                // A null or empty configured URL falls back to /theme/legacy. Otherwise the
                // webview route receives the URL under twvc_bks_u. Both routes carry the title
                // under ac_bst.
                if (TextUtils.isEmpty(webviewUrl)){
                    getRouter().navigate("/theme/legacy", data);
                } else {
                    data.putString("twvc_bks_u", webviewUrl);
                    getRouter().navigate("/theme/webview", data);
                }
                break;
            case LICENSING:
                data.putString("ac_bst", activity.getString(R.string.tv_settings_hub_about_licensing));
                getRouter().navigate("/theme/licensing", data);
                break;
            case SFR_APPS:
                getRouter().navigate("/theme/applis", data);
                break;
            // Items not handled above are ignored.
            default:
                break;
        }
    }
}
