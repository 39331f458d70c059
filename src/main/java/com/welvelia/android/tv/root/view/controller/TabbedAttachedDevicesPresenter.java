/*
 * Shows the attached devices screen as tabs, with one AttachedDevicesPresenter page for the fixed
 * account and, unless the favourite action is ADD_FIX, a second page for the mobile account.
 * createScreen restores or builds the tab screen and sets the title. It then reads the two logins
 * from the screen data before showTabs rebuilds the pages, so each page gets its own login in its
 * bundle.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.screen.SettingsTabScreen;

public class TabbedAttachedDevicesPresenter extends PagerController {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(TabbedAttachedDevicesPresenter.class);
    private String mobileAccountLogin;
    private String fixeAccountLogin;

    public TabbedAttachedDevicesPresenter(ActivityHost activityHost, Bundle arguments) {
        super(activityHost, arguments);
    }

    @Override
    public SettingsTabScreen inflateScreen(LayoutInflater inflater, ViewGroup container, String panelPath, Bundle screenData) {
        return createScreen(inflater, container, panelPath, screenData);
    }

    public SettingsTabScreen createScreen(LayoutInflater inflater, ViewGroup container, String panelPath, Bundle screenData) {
        super.inflateScreen(inflater, container, panelPath, screenData);

        // -1 means no tab has been chosen yet; the first value comes from "tp", and Bundle.getInt
        // gives 0 if that key is absent.
        if (selectedIndex == -1 && screenData != null) {
            selectedIndex = screenData.getInt("tp");
        }

        // An existing screen only moves to the selected page; a new one is bound to the page
        // adapter at that index.
        if(screen != null){
            screen.setCurrentPage(selectedIndex);
        }else {
            screen = new SettingsTabScreen(activity, inflater, container);
            screen.setPageChangeListener(this);

            pageAdapter = new PageAdapter(pages);
            screen.bindAdapter(pageAdapter, selectedIndex);
        }

        if (toolbarHidden) {
            screen.showPage(R.string.tv_settings_attached_devices_title);
        } else {
            getToolbarController().reset();
            getToolbarController().setTitle(R.string.tv_settings_attached_devices_title);
        }

        // Each login is read before showTabs so the pages get it, and is only replaced when its
        // key is present.
        if(screenData != null){
            if(screenData.containsKey("fixeAccountLogin")){
                fixeAccountLogin = screenData.getString("fixeAccountLogin");
            }

            if(screenData.containsKey("mobileAccountLogin")){
                mobileAccountLogin = screenData.getString("mobileAccountLogin");
            }
        }

        showTabs();

        return screen;
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] { "/settings/tab/attached_devices" };
    }

    /**
     * gestion de l'affichage des onglets
     */
    private void showTabs() {
        if (screen != null) {

            // Pages are cleared and added again on every call, so repeated calls do not duplicate
            // tabs.
            clearPages();
            Bundle b = new Bundle();

            if(fixeAccountLogin != null) {
                b.putString("accountLogin", fixeAccountLogin);
            }

            // The flag makes the page skip its own toolbar title and build its screen without the
            // page header.
            b.putBoolean("fromTabScreen", true);
            addPage(new AttachedDevicesPresenter((ActivityHost)activity, null), b, "/settings/attached_devices/fixe", activity.getString(R.string.tv_settings_attached_devices_fixe));

            // Options de l'offre
            switch(app.getServiceProvider().getFeatureConfig().getFavoriteAction()){
                case ADD_FIX:
                    break;
                default:
                    // A new bundle keeps the fixed login out of the mobile page when no mobile
                    // login is known.
                    b = new Bundle();
                    if(mobileAccountLogin != null) {
                        b.putString("accountLogin", mobileAccountLogin);
                    }
                    b.putBoolean("fromTabScreen", true);
                    addPage(new AttachedDevicesPresenter((ActivityHost)activity, null), b, "/settings/attached_devices/mobile", activity.getString(R.string.tv_settings_attached_devices_mobile));
                    break;
            }

            setupAdapter();
        }
    }
}
