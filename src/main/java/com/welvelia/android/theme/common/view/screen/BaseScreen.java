package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.screen.ScreenStateListener;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.theme.toolbar.BasicToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe de base des écrans
 */
public class BaseScreen implements ScreenStateListener, ViewProvider {

    // Logger
    private static final Logger LOG = LoggerFactory.getLogger(BaseScreen.class);

    // Dépendances
    protected final Activity activity;

    // Eléments graphiques
    protected final View view;

    // Présenteur chargé de gérer le titre
    protected final BaseToolbarManager presenter;

    // Booléen indiquant si le titre est géré localement
    protected final boolean ownsPresenter;

    /**
     * Constructeur de la classe
     */
    public BaseScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, int layoutId) {
        this.activity = activity;

        // Création du titre local
        presenter = new BasicToolbarManager(activity);
        ownsPresenter = true;

        // Création de la vue
        view = presenter.createView(inflater, parent, layoutId);
    }

    /**
     * Constructeur de la classe
     */
    public BaseScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, int layoutId, BaseToolbarManager presenter) {
        this.activity = activity;

        // Gestion du titre
        this.presenter = presenter;
        ownsPresenter = false;

        // Création de la vue
        view = presenter.createView(inflater, parent, layoutId);
    }

    /**
     * Constructeur de la classe
     */
    protected BaseScreen(Activity activity, View view, BaseToolbarManager presenter) {
        this.activity = activity;

        // Gestion du titre
        this.presenter = presenter;
        ownsPresenter = false;
        this.view = view;
    }

    /**
     * Lecture de la vue associée
     */
    @Override
    public final View getView() {
        return view;
    }

    public void release() {
        if (ownsPresenter) {
            presenter.release();
        }
    }

    @Override
    public void onSaveState(Bundle bundle) {
        // A réimplémenter si nécessaire
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        // A réimplémenter si nécessaire
    }

// --------------------------------------------------------------------------------
// Paramètrage de la barre de titre
// --------------------------------------------------------------------------------

    /**
     * Mise en place du titre et des boutons
     */
    public void showPage(int titleID) {
        presenter.setTitle(titleID);
    }

    /**
     * Gestion de la visibilité du titre
     */
    public void hidePage(int visibility) {
        presenter.setVisibility(visibility);
    }

}
