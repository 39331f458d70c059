/*
 * Builds a vertical RecyclerView list screen, optionally wrapped in an app bar with a toolbar
 * menu. With the app bar, the content layout is inflated into a ViewStub, toolbar menu items are
 * shown or hidden from the feature configuration, menu clicks go to the activity, and a toolbar
 * binding is registered with the theme helper as a left bezel listener. release undoes the menu
 * and bezel registrations and detaches the adapter. Without the app bar, the title methods and
 * hideAppBar do nothing.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.view.controller.Disposable;
import com.welvelia.android.tv.root.helpers.AppBarHelper;
import com.welvelia.android.tv.root.helpers.SearchBarController;
import com.welvelia.android.tv.service.ConfigProvider;

import java.lang.ref.SoftReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericScreen implements ViewProvider {

    private static final Logger LOG = LoggerFactory.getLogger(GenericScreen.class);

    private final View rootView;

    private final RecyclerView recyclerView;
    private final ProgressBar progressBar;

    protected final AppBarHelper appBarHelper;
    /**
     * Binding returned by the theme helper for the toolbar; release passes this same object to
     * removeLeftBezelListener.
     */
    protected BezelThemeDelegate.DrawerBezelListener toolbarBinding = null;
    protected Toolbar toolbar;
    /**
     * Held softly so this screen does not keep the theme helper reachable; if it has been
     * collected by release time, the bezel listener is not removed.
     */
    protected SoftReference<BezelThemeDelegate> themeHelperRef;

    /**
     * When use_appbar is true, activity must implement MainView, since it is cast unconditionally
     * on that path.
     */
    public GenericScreen(BezelThemeDelegate themeHelper, LayoutInflater inflater, ViewGroup parent, final Activity activity, boolean use_appbar) {
        if (use_appbar) {
            rootView = inflater.inflate(R.layout.generic_appbar_screen, parent, false);
            ViewStub stub = (ViewStub) rootView.findViewById(R.id.generic_appbar_stub);
            // The stub is replaced by the content layout, which takes the id main; progressBar and
            // recyclerView are looked up only after inflate because they exist only then.
            stub.setInflatedId(R.id.main);
            stub.setLayoutResource(R.layout.tv_detailed_content_generic_screen);
            stub.inflate();

            progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.detailed_content_recyclerview);
            appBarHelper = new AppBarHelper();
            appBarHelper.bindViews(rootView);
            appBarHelper.showSections(true, false, false);

            final MainView mainView = (MainView) activity;


            // This local shadows the toolbar field, which is set only at the end of this branch;
            // on the other path the field stays null and release skips it.
            final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.generic_appbar_toolbar);
            toolbar.inflateMenu(R.menu.menu_tv_main);

            final Menu menu = toolbar.getMenu();

            // The Chromecast check reads the configuration through the given themeHelper's
            // activity, while the cast item is added through the activity's application context.
            if (((ConfigProvider) themeHelper.getActivity().getApplication()).getServiceProvider().getFeatureConfig().isChromecastEnabled()) {
                ((ConfigProvider) activity.getApplicationContext()).getServiceProvider().getCastService().getMenuItem(menu, R.id.media_route_main_menu_item);

            }

            // Search is attached to the action_search item when enabled; otherwise that item is
            // hidden, if the menu has it.
            if (mainView.getTvApplication().getServiceProvider().getFeatureConfig().isSearchEnabled()) {
                SearchBarController.getInstance(activity).attachSearch(activity, menu, R.id.action_search);
            } else {
                MenuItem searchMenuItem = menu.findItem(R.id.action_search);
                if (searchMenuItem != null) {
                    searchMenuItem.setVisible(false);
                }
            }

            // Hides the companion item when that feature is off; the null check tolerates a menu
            // without it.
            if (!mainView.getTvApplication().getServiceProvider().getFeatureConfig().isCompanionEnabled()) {
                MenuItem searchMenuItem = menu.findItem(R.id.tv_menu_companion);
                if (searchMenuItem != null) {
                    searchMenuItem.setVisible(false);
                }
            }

            // Toolbar item clicks are handed to the activity as options-menu selections, and its
            // return value decides whether the click counts as handled.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return activity.onOptionsItemSelected(item);
                }
            });
            this.toolbar = toolbar;
            this.toolbarBinding = mainView.getThemeHelper().attachToolbar(toolbar);
            mainView.getThemeHelper().addLeftBezelListener(toolbarBinding);
            this.themeHelperRef = new SoftReference<>(mainView.getThemeHelper());


        } else {
            rootView = inflater.inflate(R.layout.tv_detailed_content_generic_screen, parent, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.detailed_content_recyclerview);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
            // With no helper, setTitle, setTitleText and hideAppBar become no-ops.
            appBarHelper = null;

        }

        SystemBarPadding.applyBottomInset(recyclerView);

        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout of itself on item changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, false));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows a panel that is an adapter of this screen's list; the owner disposes of it on release.
     */
    public void addDisposable(Disposable<?> panel) {
        // The panel must also be a RecyclerView.Adapter, or this cast throws ClassCastException.
        setAdapter((RecyclerView.Adapter) panel);
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Free pending resources.
     */
    public void release() {


        // Teardown mirrors setup: menu listener, then bezel listener, then adapter; each step is
        // guarded so it also works on the no-appbar path.
        if (toolbar != null) {
            toolbar.setOnMenuItemClickListener(null);
        }

        BezelThemeDelegate helper = null;

        if (themeHelperRef != null) {
            helper = themeHelperRef.get();
        }

        if (helper != null && toolbarBinding != null) {
            helper.removeLeftBezelListener(toolbarBinding);
        }

        recyclerView.setAdapter(null);
    }

    public void setTitle(int resId) {
        if (appBarHelper != null) {
            appBarHelper.setTitleRes(resId);
        }
    }

    public void setTitleText(String title) {
        if (appBarHelper != null) {
            appBarHelper.setTitle(title);
        }
    }

    public void hideAppBar() {
        if (appBarHelper != null) {
            this.rootView.findViewById(R.id.generic_appbar_appbarlayout).setVisibility(View.GONE);
        }
    }

    public void refreshItemAt(int pos) {
        // Assumes an adapter is already set; it redraws one row and scrolls to it, so
        // refreshItemAt(5) rebinds row 5 and brings it on screen.
        this.recyclerView.getAdapter().notifyItemChanged(pos);
        this.recyclerView.scrollToPosition(pos);
    }

    public void setProgressVisible(boolean visible) {
        this.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
