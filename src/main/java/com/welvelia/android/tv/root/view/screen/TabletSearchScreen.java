/*
 * Extends the tablet compose screen with a search toolbar inflated into its top stub. The
 * constructor fills the toolbar menu and adds the cast item or the search action depending on the
 * application's feature config. It also forwards item clicks to the activity's
 * onOptionsItemSelected and attaches the toolbar to the activity's theme delegate, registering the
 * returned binding as a left bezel listener. The activity must be a MainView and its application a
 * ConfigProvider. release undoes the registration and the click listener before the parent release
 * runs.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.SearchBarController;

import java.lang.ref.SoftReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ecran tablette avec une barre d'outils de recherche.
 */
public class TabletSearchScreen extends TabletComposeScreen {

    private static final Logger logger = LoggerFactory.getLogger(TabletSearchScreen.class);

    protected final Toolbar toolbar;

    /**
     * Held softly, so the delegate can be collected; release then skips unregistering menuBinding.
     */
    protected final SoftReference<BezelThemeDelegate> themeHelperRef;

    protected BezelThemeDelegate.DrawerBezelListener menuBinding = null;

    /**
     * Constructeur.
     */
    public TabletSearchScreen(final Activity activity, LayoutInflater inflater, ViewGroup container) {
        super(inflater, container);

        // Toolbar
        final MainView mainView = (MainView) activity;
        toolbar = inflateTopToolbar(R.layout.tv_tablet_search_toolbar);
        toolbar.inflateMenu(R.menu.menu_tv_main);
        Menu menu = toolbar.getMenu();

        // Cast
        if (((ConfigProvider) activity.getApplication()).getServiceProvider().getFeatureConfig().isChromecastEnabled()) {
            ((ConfigProvider) activity.getApplication()).getServiceProvider().getCastService().getMenuItem(menu, R.id.media_route_main_menu_item);
        }

        // Search
        if (((ConfigProvider) activity.getApplication()).getServiceProvider().getFeatureConfig().isSearchEnabled()) {
            SearchBarController.getInstance(activity).attachSearch(activity, menu, R.id.action_search);
        } else {
            // With search disabled, the search item is hidden, if the menu defines one.
            MenuItem actionSearch = menu.findItem(R.id.action_search);
            if (actionSearch != null) {
                actionSearch.setVisible(false);
            }
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return activity.onOptionsItemSelected(item);
            }
        });

        BezelThemeDelegate themeDelegate = mainView.getThemeHelper();
        // This binding is the same object that release later removes from the delegate.
        menuBinding = themeDelegate.attachToolbar(toolbar);

        themeDelegate.addLeftBezelListener(menuBinding);
        this.themeHelperRef = new SoftReference<>(themeDelegate);
    }

    /**
     * Retourne la toolbar.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void release() {
        // Unregisters the bezel listener only when the delegate is still reachable and a binding
        // exists. It then clears the menu listener before the parent drops its gesture and close
        // listeners.
        BezelThemeDelegate themeHelper = null;
        if (themeHelperRef != null) {
            themeHelper = themeHelperRef.get();
        }

        if (themeHelper != null && menuBinding != null) {
            themeHelper.removeLeftBezelListener(menuBinding);
        }

        toolbar.setOnMenuItemClickListener(null);
        super.release();
    }
}
