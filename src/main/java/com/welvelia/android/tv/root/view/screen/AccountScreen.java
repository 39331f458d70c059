/*
 * Abstract base for account screens: it passes its constructor arguments straight to LegacyScreen
 * and adds only a display Mode for subclasses to read.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.theme.common.view.screen.LegacyScreen;
import com.welvelia.android.theme.helper.BezelThemeDelegate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AccountScreen extends LegacyScreen {
    private static final Logger log = LoggerFactory.getLogger(AccountScreen.class);

    public static enum Mode {
        MOBILE_ONLY, FIX_ALL_ONLY, FIX_DSL_ONLY, FIX_FTTB_ONLY, FIX_NC_ONLY, ALL
    }
    /**
     * Null until setMode is called; nothing in this class reads it.
     */
    protected Mode mode;

    public AccountScreen(Activity activity, LayoutInflater layoutInflater, ViewGroup parent, int layoutId, BezelThemeDelegate themeHelper) {
        super(activity, layoutInflater, parent, layoutId, themeHelper);
    }

    /**
     * Sets the displayed mode.
     *
     * @param mode Displayed mode.
     */
    @Deprecated
    public void setMode(Mode mode) {
        this.mode = mode;
    }

}
