package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.common.MenuItemListener;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.EsgDataSource;
import com.welvelia.android.tv.root.data.account.TvOptionRepository;
import com.welvelia.android.tv.root.view.content.adapter.ContentPagerAdapter;
import com.welvelia.android.tv.root.view.screen.ViewPagerTabScreen;
import com.welvelia.android.tv.service.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This screen will display all the options offered by SFR
 */

public class OptionsScreen extends BaseContentView implements MenuItemListener {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(OptionsScreen.class);

    private OptionTabs tabAdapter;

    /**
     * Null means the "back_from_error_account" argument was never received. The flag is only
     * forwarded to tabs when it has been set.
     */
    private Boolean backFromAccountError = null;

    /**
     * Once set to true, nothing shown here resets it for the life of this instance.
     */
    private boolean backFromErrorScreen = false;

    private final OptionLists optionLists = new OptionLists();

    //Listener for TvOption information about subscription
    private final EsgDataSource.EsgListener optionsListener = new EsgDataSource.EsgListener() {
        // Splits the loaded options into the two tab lists. An option can land in both. For
        // example, an active FIXE option with reference 4 goes to all options and my options,
        // while an inactive FIXE option with reference 7 goes only to my options. Null entries are
        // skipped.
        @Override
        public void onOptionsLoaded(List<SFRTvOption> options) {

            ArrayList<SFRTvOption> allOptions = new ArrayList<SFRTvOption>();
            ArrayList<SFRTvOption> myOptions = new ArrayList<SFRTvOption>();

            for (int i = 0; i < options.size(); i++) {
                SFRTvOption currentOption = options.get(i);

                if (currentOption != null) {
                    // Active FIXE options go into the list of all options
                    if (currentOption.active && currentOption.category == SFRTvOption.OptionCategory.FIXE) {
                        allOptions.add(currentOption);
                    }

                    // Active SWFIXE options and FIXE options with references 4, 7, 8 or 11 go into my options
                    if ((currentOption.active && currentOption.category == SFRTvOption.OptionCategory.SWFIXE)
                            || (currentOption.category == SFRTvOption.OptionCategory.FIXE &&
                                (currentOption.reference == 4
                                        || currentOption.reference == 7
                                        || currentOption.reference == 8
                                        || currentOption.reference == 11))
                    ) {
                        myOptions.add(currentOption);
                    }
                }
            }

            // The lists are stored before the new adapter is built, because createItem reads them
            // when tabs are created.
            optionLists.setAllOptions(allOptions);
            optionLists.setMyOptions(myOptions);

            // A fresh adapter replaces the one made in createTabScreen so its tabs are rebuilt with
            // the loaded lists. Tab ids restart at 1 because the counter belongs to the adapter.
            tabAdapter = new OptionTabs(Arrays.asList(
                    R.string.tv_options_all_options_tab_title,
                    R.string.tv_options_my_options_tab_title
            ));

            setAdapter(tabAdapter);

        }

        @Override
        public void onError(ServiceException e) {
            // Handle error
            getMenuHelper().handleError("/option", e);
        }
    };

    /**
     * Interface data manager
     */
    private final EsgDataSource dataManager;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String pageName, Bundle arguments) {
        return createTabScreen(inflater, container, pageName, arguments);
    }

    /**
     * Default constructor
     *
     * @param activityHost transmitted activity host
     * @param args         screen view arguments
     */
    public OptionsScreen(@NonNull ActivityHost activityHost, @Nullable Bundle args) {
        super(activityHost, args);

        // Initialize ESG data manager
        this.dataManager = new TvOptionRepository((SFRTvApplication) app);
    }

    @NonNull
    @Override
    public ViewPagerTabScreen createTabScreen(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                          @Nullable String pageName, @Nullable Bundle arguments) {

        // Report page view
        ((SFRTvApplication) this.app).getServiceProvider().getEventDispatcher().trackEvent(Report
                .builder()
                .setType(Report.ReportType.VIEW)
                .setKey(Report.ReportKey.VIEW_SELFCARE_HOME)
                .build()
        );

        // Let the super class proceed
        super.createTabScreen(inflater, container, pageName, arguments);

        // Inflate view if it was not done before
        if (screen == null) {
            screen = new ViewPagerTabScreen(inflater, container, activity, false);

            //Create the tab adapter if it does not exist
            if (tabAdapter == null) {
                List<Integer> pageData = Arrays.asList(R.string.tv_options_all_options_tab_title, R.string.tv_options_my_options_tab_title);
                tabAdapter = new OptionTabs(pageData);
            }
            // Set the PagerAdapter into the screen
            setAdapter(tabAdapter);
        }

        // When the key is absent, the previous value is kept.
        if (arguments != null && arguments.containsKey("back_from_error_account")) {
            backFromAccountError = arguments.getBoolean("back_from_error_account");
        }

        // Remember if we come back after an error occurred in other screen
        if (arguments != null && arguments.getBoolean("back_from_error_screen")) {
            backFromErrorScreen = true;
        } else {
            // Load options list to display
            dataManager.subscribe(optionsListener);
        }


        return (ViewPagerTabScreen) screen;
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/option"};
    }

    @Override
    public void onScreenReady() {
        super.onScreenReady();

        if (screen != null) {
            // Ajuster la barre de menus tabulaires
            ((ViewPagerTabScreen) screen).setStatusFlags(true, false, true);

            // Titre de l'action bar
            ((ViewPagerTabScreen) screen).showTitle(R.string.tv_menu_tv_offer);
        }

    }

    /**
     * Entry structure of tabs to display
     */
    public class OptionTabs extends ContentPagerAdapter<Integer> {

        /**
         * Each adapter numbers its tabs from 1: the first createItem gets 1, the second 2.
         */
        private final AtomicInteger tabIdCounter = new AtomicInteger(0);

        public OptionTabs(@NonNull List<Integer> tabs) {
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
            Bundle bundle = new Bundle();
            // The same id is passed to the tab in its bundle and to the PageItem.
            bundle.putInt("tca_bki_ti", bki);

            // Créer le détail des options
            BaseTvScreen fragment = new OptionCategoryFragment(host, null);

            // Préparer la liste des options à afficher
            if (btiTitle == R.string.tv_options_all_options_tab_title) {
                // Préparer l'affichage de la liste de toutes les options
                if (backFromAccountError != null) {
                    bundle.putBoolean("back_from_error_account", backFromAccountError);
                }
                // Indiquer si on provient de l'écran d'erreur serveur
                if (backFromErrorScreen) {
                    bundle.putBoolean("back_from_error_screen", true);
                }

                // Ajouter la liste de toutes les options
                bundle.putParcelableArrayList("allopl", optionLists.getAllOptions());
            } else if (btiTitle == R.string.tv_options_my_options_tab_title) {
                // Préparer l'affichage de mes options
                if (backFromAccountError != null) {
                    bundle.putBoolean("back_from_error_account", backFromAccountError);
                }

                // Ajouter la liste de mes options
                bundle.putParcelableArrayList("myopl", optionLists.getMyOptions());

            }
            // Assign router to module
            fragment.setRouter(getRouter());

            return new PageItem<>(fragment, "/option/category", bundle, bki, false);
        }
    }

    /**
     * Wrapping class holding options list
     */
    public class OptionLists {

        /**
         * Both lists stay null until the first onOptionsLoaded.
         */
        public ArrayList<SFRTvOption> allOptions;
        public ArrayList<SFRTvOption> myOptions;

        public ArrayList<SFRTvOption> getAllOptions() {
            return allOptions;
        }

        public ArrayList<SFRTvOption> getMyOptions() {
            return myOptions;
        }

        public void setAllOptions(ArrayList<SFRTvOption> allOptions) {
            this.allOptions = allOptions;
        }

        public void setMyOptions(ArrayList<SFRTvOption> myOptions) {
            this.myOptions = myOptions;
        }
    }
}
