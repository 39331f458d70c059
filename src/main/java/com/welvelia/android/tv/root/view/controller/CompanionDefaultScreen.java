package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.StbController;
import com.welvelia.android.tv.root.view.screen.CompanionTabScreen;

/**
 * Companion screen that shows the connection state of the set-top box. Its view is kept across
 * createScreen calls and is dropped only in onTitleChanged.
 */
public class CompanionDefaultScreen extends BaseTvScreen {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CompanionDefaultScreen.class);

    /**
     * Constructeur.
     * 
     * @param host contrôleur d'activité associé à cet écran.
     * @param savedState l'état transmis à l'écran.
     */
    public CompanionDefaultScreen(final ActivityHost host, final Bundle savedState) {
        super(host, savedState);
    }

    /**
     * Création (ou réutilisation) de la vue de l'écran, puis affichage de l'état de la
     * télécommande transmis en paramètre.
     * 
     * @param inflater l'inflater de l'activité
     * @param container le conteneur parent de la vue
     * @param title le titre de l'écran courant. 
     * @param params les paramètres à transmettre à l'écran.
     * @return la vue de l'écran
     */
    @Override
    public CompanionTabScreen inflateScreen(final LayoutInflater inflater, final ViewGroup container, final String title,
            final Bundle params) {
        
        // The view is built once and reused until onTitleChanged clears it.
        if (screen == null) {
            screen = new CompanionTabScreen(inflater, container);
        }

        // Without params, the existing view is returned unchanged. A missing status string makes
        // valueOf throw NullPointerException, and an unknown name makes it throw
        // IllegalArgumentException.
        if (params != null) {
            // État de la télécommande transmis en paramètre.
            final StbController.StbState companionStatus = StbController.StbState.valueOf(params.getString("bundle_key_companion_status"));

            // Récupération du type du décodeur.
            final DecoderType decoderType = ((SFRTvApplication) app).getServiceProvider().getRemoteControl().getDecoderType();

            // Affichage des bons éléments en fonction du statut de la télécommande.
            switch (companionStatus) {
                // Each listed state is passed to the view. Any other state leaves the previous
                // display in place.
                case SEARCHING_STB:
                case NO_STB:
                case STB_OFF:
                case STB_ON:
                case STB_ON_NO_SESSION:
                case STB_IN_ERROR_STATE:
                    ((CompanionTabScreen) screen).showState(companionStatus, decoderType);
                    break;
                
                default:
                    break;
            }
        }
        
        return (CompanionTabScreen) screen;
    }

    @Override
    protected void applyDefaultBackground() {
    }

    /**
     * Destroying and nulling the view here makes the next createScreen build a fresh one.
     */
    @Override
    public void onTitleChanged(final String newTitle) {
        super.onTitleChanged(newTitle);
        // Libération de l'écran.
        if (screen != null) {
            ((CompanionTabScreen) screen).destroy();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] {"/companion/default"};
    }

    /**
     * The screen always opens in the inner right panel, whatever the arguments.
     */
    @Override
    public PanelPosition resolvePanel(final String joinedView, final Bundle savedState) {
        return PanelPosition.INNER_RIGHT;
    }
}
