package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.toolbar.ToolbarManager;

/**
 * Spécialisation de l'écran de base
 */
@Deprecated
public class LegacyScreen extends BaseScreen {

    /**
     * Constructeur de la classe
     */
    @Deprecated
    public LegacyScreen(Activity activity, LayoutInflater inflater, ViewGroup parentView, int layoutId, BezelThemeDelegate bezelThemeDelegate) {
        // Passage du contexte
        super(activity, inflater, parentView, layoutId, new ToolbarManager(activity, bezelThemeDelegate));
    }

}
