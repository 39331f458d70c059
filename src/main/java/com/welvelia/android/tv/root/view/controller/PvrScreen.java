/*
 * Builds the recordings hub as a tabbed screen whose content depends on the offer type reported by
 * the service provider. Offer types in the first group get a records tab, a scheduled tab and a
 * floating button that opens the scheduling route. Offer types in the second group get an
 * incompatibility message. Any other offer type is sent to the account screen. In the second group
 * and for other offers, arguments that mark a return from an error or account screen make the
 * message appear inline instead of navigating again. The arguments of each createTabScreen call
 * are kept in screenArgs and copied into every tab's bundle, so the tabs see the same flags.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.content.adapter.ContentPagerAdapter;
import com.welvelia.android.tv.root.view.screen.AccountScreen;
import com.welvelia.android.tv.root.view.screen.ViewPagerTabScreen;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * This screen displays the recordings (PVR) tabs
 *
 */

public class PvrScreen extends BaseContentView {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(PvrScreen.class);

    /**
     * Read later by PvrTabs.createItem and copied per tab, never modified directly.
     */
    private Bundle screenArgs;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String pageName, Bundle args) {
        return createTabScreen(inflater, container, pageName, args);
    }

    /**
     * Default constructor
     * @param activityHost  transmitted activity host
     * @param args  screen view arguments
     */
    public PvrScreen(@NonNull ActivityHost activityHost, @Nullable Bundle args) {
        super(activityHost, args);
    }

    @Override
    public String[] requiredPermissions(){
        return new String[]{ "/pvr"};
    }

    /**
     * Only forwards to the superclass and holds no local behavior.
     */
    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

    }

    @NonNull
    @Override
    public ViewPagerTabScreen createTabScreen(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable String pageName, @Nullable Bundle args) {
        // Stored before the adapter is built, so the tabs created for this call copy these
        // arguments rather than older ones.
        screenArgs = args;

        // Report page view
        ((SFRTvApplication) this.app).getServiceProvider().getEventDispatcher().trackEvent(Report
                .builder()
                .setType(Report.ReportType.VIEW)
                .setKey(Report.ReportKey.VIEW_PVR_HOME)
                .build()
        );

        // Let the super class proceed
        super.createTabScreen(inflater, container, pageName, args);

        // An existing screen is reused, and the branch below then replaces its adapter or message.
        if (screen == null) {
            screen = new ViewPagerTabScreen(inflater, container, activity, false);
        }

        // Offer types not listed in the first two groups fall to the default account redirect.
        switch (((SFRTvApplication) app).getServiceProvider().getOfferType()) {
            case BOX_ADSL:
            case BOX_ADSL_MB:
            case BOX_FTTB_MB:
            case BOX_FTTB_SFR:
            case BOX_FTTB_NUMERICABLE:

                // Préparer les onglets
                List<Integer> pageData = Arrays.asList(
                        R.string.tv_pvr_hub_records_title,
                        R.string.tv_pvr_hub_programming_title
                );

                // A new PvrTabs per call restarts tab ids at 1. With tabs [records, programming],
                // a true "BUNDLE_KEY_IS_SCHEDULED_RESULT" selects indexOf(programming), which is
                // 1.
                setAdapter(new PvrTabs(pageData));

                // Ajouter un bouton d'action pour afficher un sous-écran afin de programmer un enregistrement
                ((ViewPagerTabScreen) screen).setFloatingAction(true, R.drawable.btn_morevoddetail_enabled, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ecran d'affichage de la programmation
                        getRouter().navigate("/pvr/records/schedule", null);
                    }
                });

                // Afficher par défaut l'onglet de programmation d'enregistrement
                if (args != null && args.getBoolean("BUNDLE_KEY_IS_SCHEDULED_RESULT")) {
                    ((ViewPagerTabScreen) screen).setCurrentTab(pageData.indexOf(R.string.tv_pvr_hub_programming_title));
                }

                break;

            case BOX_2P_SFR:
            case BOX_2P_STARBUCK_SFR:
            case BOX_FTTB_RED_FIBRE_SFR:

                // On a return from the error screen the message is shown in place; otherwise the
                // error screen is opened under "/pvr".
                if (args != null && args.getBoolean("back_from_error_screen")) {
                    ((ViewPagerTabScreen) screen).showStatusMessage(activity.getResources().getString(R.string.tv_pvr_not_compatible_with_profile));
                } else {
                    getMenuHelper().showErrorMessage(
                            "/pvr",
                            activity.getString(R.string.tv_pvr_watch_records_error_title),
                            activity.getString(R.string.tv_pvr_not_compatible_with_profile)
                    );
                }

                break;


            default:
                // A return from either the error screen or the account screen shows the PVR
                // description inline instead of redirecting to the account screen again.
                if (args != null && (args.getBoolean("back_from_error_screen") || args.getBoolean("back_from_error_account"))) {
                    ((ViewPagerTabScreen) screen).showStatusMessage(activity.getResources().getString(R.string.account_header_description_pvr));

                } else {
                    // Rediriger vers l'écran de compte
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("BZS.SA", true);
                    bundle.putBoolean("in_overlay", true);
                    bundle.putBoolean("tca_bkb_dtu", true);
                    bundle.putBoolean("back_from_error_screen", true);

                    // The account screen opens in FIX_ALL_ONLY mode with the PVR error title and
                    // the PVR description as its header.
                    bundle.putString(
                            "account_screen_type",
                            AccountScreen.Mode.FIX_ALL_ONLY.name()
                    );
                    bundle.putString(
                            "account_screen_title",
                            activity.getResources().getString(R.string.tv_pvr_watch_records_error_title)
                    );
                    bundle.putString(
                            "account_screen_description",
                            activity.getResources().getString(R.string.account_header_description_pvr)
                    );

                    // Demander l'affichage de l'écran
                    getRouter().navigate("/account", bundle);
                }
                break;
        }

        // Set after the switch, so it applies to every offer type branch.
        disableBackground = true;
        return (ViewPagerTabScreen) screen;
    }

    @Override
    public void onScreenReady() {
        super.onScreenReady();

        // The title and tab flags are applied only when createTabScreen has produced a screen.
        if (screen != null) {
            // Ajuster la barre de menus tabulaires
            ((ViewPagerTabScreen) screen).setStatusFlags(true, false, true);

            ((ViewPagerTabScreen) screen).showTitle(R.string.tv_menu_pvr);

        }
    }

    /**
     * Onglets des enregistrements.
     */
    public class PvrTabs extends ContentPagerAdapter<Integer> {

        /**
         * Per adapter: the first createItem gets id 1 and the second gets 2.
         */
        private final AtomicInteger tabIdCounter = new AtomicInteger(0);

        public PvrTabs(@NonNull List<Integer> tabs) {
            super.setItems(tabs);
        }

        @Override
        public String getItemTitle(Integer tabDescription) {

            return activity.getString(tabDescription);

        }

        @Override
        public PageItem createItem(@NonNull Integer btiTitle, int index) {

            int bki = tabIdCounter.incrementAndGet();
            // Préparer les arguments de l'onglet
            Bundle bundle = screenArgs != null ? new Bundle(screenArgs) : new Bundle();
            // Written after the copy, so it overrides any "tca_bki_ti" value carried in
            // screenArgs.
            bundle.putInt("tca_bki_ti", bki);

            // Créer le détail des enregistrements
            BaseTvScreen fragment = new PvrRecordsScreen(host, null);

            // Préparer la répartition des enregistrements disponibles et planifiés
            if (btiTitle == R.string.tv_pvr_hub_programming_title) {
                // Préparer l'affichage des enregistrements planifiés
                bundle.putSerializable(PvrRecordsScreen.ArgumentKey.DISPLAY_RECORDS_TYPE.getKey(), PvrRecordsScreen.RecordsType.SCHEDULED_RECORD);
            } else if (btiTitle == R.string.tv_pvr_hub_records_title) {
                // Préparer l'affichage des enregistrements disponibles
                bundle.putSerializable(PvrRecordsScreen.ArgumentKey.DISPLAY_RECORDS_TYPE.getKey(), PvrRecordsScreen.RecordsType.COMPLETED_RECORD);
            }
            // Assign router to module
            fragment.setRouter(getRouter());

            // A title matching neither tab leaves the records type unset in the bundle.
            return new PageItem<>(fragment, "/pvr/records", bundle, bki, false);
        }
    }
}
