/*
 * Builds a screen shell from a shared app-bar layout, inflates a caller-chosen content layout into
 * its stub, and then wires up the toolbar menu and the theme's sliding panel. All of the setup
 * happens in the constructor. AppBarHelper binds the inflated views and makes every later visual
 * change, so the public methods mostly delegate to it. Toolbar menu clicks go to the activity, and
 * the theme delegate is held only through a soft reference. Call unbind when the screen is
 * discarded so the bezel listener and the menu click listener are released.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.viewpagerindicator.PageIndicator;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.helpers.AppBarHelper;
import com.welvelia.android.tv.root.helpers.SearchBarController;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.SoftReference;

/**
 * Generic screen with an app bar and a toolbar, its content layout being inflated into a stub.
 */
public class AppBarScreen implements ViewProvider {

    private static final Logger LOG = LoggerFactory.getLogger(AppBarScreen.class);

    protected View view;

    protected final AppBarHelper screenHelper;
    protected final Toolbar logger;
    protected final SoftReference<BezelThemeDelegate> presenterRef;
    protected BezelThemeDelegate.DrawerBezelListener menuHelper = null;

    /**
     * The activity must implement MainView, and its application and application context must
     * implement ConfigProvider, because all three are cast without checks; otherwise construction
     * fails with a ClassCastException. layoutResId is the content layout placed inside the shared
     * shell.
     */
    public AppBarScreen(LayoutInflater inflater, ViewGroup container, Activity activity, int layoutResId) {
        view = inflater.inflate(R.layout.generic_appbar_screen, container, false);
        final ViewStub contentStub = (ViewStub) view.findViewById(R.id.generic_appbar_stub);

        // The inflated content replaces the stub and takes the id main, so callers look up their
        // content by that id rather than by the id the layout declares. Both settings must come
        // before inflate(), which a stub allows only once.
        contentStub.setInflatedId(R.id.main);
        contentStub.setLayoutResource(layoutResId);
        contentStub.inflate();

        //Bind generic presenter so it's not dumb view
        screenHelper = new AppBarHelper();
        screenHelper.bindViews(view);
        // Starts with all three sections shown; setStatusFlags changes this later.
        screenHelper.showSections(true, true, true);

        final MainView mainView = (MainView) activity;

        //Bind toolbar
        logger = (Toolbar) view.findViewById(R.id.generic_appbar_toolbar);
        logger.inflateMenu(R.menu.menu_tv_main);
        final Menu menu = logger.getMenu();
        //Common menu actions
        if (((ConfigProvider) activity.getApplication()).getServiceProvider().getFeatureConfig().isChromecastEnabled()) {
            ConfigProvider provider = ((ConfigProvider) activity.getApplicationContext());
            provider.getServiceProvider().getCastService().getMenuItem(logger.getMenu(), R.id.media_route_main_menu_item);
        }

        // Search bar
        if (mainView.getTvApplication().getServiceProvider().getFeatureConfig().isSearchEnabled()) {
            // Search is either attached through the shared controller or its menu item is hidden;
            // the null check covers a menu that lacks the item.
            SearchBarController.getInstance(activity).attachSearch(activity, menu, R.id.action_search);
        } else {
            final MenuItem item = menu.findItem(R.id.action_search);
            if (item != null) {
                item.setVisible(false);
            }
        }

        if (!mainView.getTvApplication().getServiceProvider().getFeatureConfig().isCompanionEnabled()) {
            final MenuItem item = menu.findItem(R.id.tv_menu_companion);
            if (item != null) {
                item.setVisible(false);
            }
        }

        // Forwards toolbar item clicks to the activity's options handling, so one handler serves
        // this toolbar and the activity's own menu.
        logger.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return activity.onOptionsItemSelected(menuItem);
            }
        });

        //Sliding panels
        final BezelThemeDelegate presenter = mainView.getThemeHelper();
        // attachToolbar returns the listener registered for the left bezel here; keeping it in
        // menuHelper is what lets unbind remove it later.
        menuHelper = presenter.attachToolbar(logger);
        presenter.addLeftBezelListener(menuHelper);
        //Store a softref to presenter to avoid reference leaks with activity
        presenterRef = new SoftReference<BezelThemeDelegate>(presenter);

        ((ConfigProvider) activity.getApplicationContext()).getServiceProvider().getFeatureConfig().isChromecastEnabled();
    }

    /**
     * Change UI to show context
     *
     * @param round
     */
    public void setStatusFlags(boolean round, boolean playlist, boolean watchlist) {
        screenHelper.showSections(round, playlist, watchlist);
    }

    /**
     * Unlike setStatusFlags, which goes through showSections, this calls setVisibleSections on the
     * helper; both take the same three flags in the same order.
     */
    public void resetStatusFlags(boolean round, boolean playlist, boolean watchlist) {
        screenHelper.setVisibleSections(round, playlist, watchlist);
    }

    /**
     * Unbind listeners and other stuff to avoid memory leaks
     */
    public void unbind() {
        // The soft reference may have been cleared by the garbage collector, in which case the
        // bezel listener is not removed here; the toolbar click listener is cleared in every case.
        final BezelThemeDelegate presenter = (presenterRef != null) ? presenterRef.get() : null;
        if (presenter != null && menuHelper != null) presenter.removeLeftBezelListener(menuHelper);
        logger.setOnMenuItemClickListener(null);
    }

    @Override
    public View getView() {
        return view;
    }


    public void showBitmap(Bitmap bitmap) {
        // Layout management
        screenHelper.setSpotlightImage(bitmap);
    }

    public void setBitmap(Bitmap bitmap) {
        screenHelper.setBackgroundBitmap(bitmap);
    }


    public void loadImageWithOverlay(SFRImageInfo imageInfo, ImageLoader.ImageCallback callback, boolean showInPlayer, AppBarHelper.OverlayParams overlayParams) throws ServiceException {
        screenHelper.loadImageWithOverlay(imageInfo, callback, showInPlayer, overlayParams);
    }

    /**
     * Progress is expressed through the helper's expansion state: showProgress expands with
     * showFull and hideProgress collapses with showCollapsed.
     */
    public void showProgress() {
        screenHelper.showFull();
    }

    public void hideProgress() {
        screenHelper.showCollapsed();
    }

    public PageIndicator getIndicator() {
        return screenHelper.getTabIndicator();
    }

    /**
     * Only resets the helper's scroll position; no view's visibility changes here.
     */
    public void hideContent() {
        screenHelper.resetScroll();
    }

    public void showTitle(CharSequence title) {
        screenHelper.setTitle(title);
    }

    public void showTitle(int resId) {
        screenHelper.setTitleRes(resId);
    }

    /**
     * Reports whether the helper's image is visible, not whether the screen is attached or
     * focused.
     */
    public boolean isActive() {
        return screenHelper.isImageVisible();
    }
}
