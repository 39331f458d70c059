package com.welvelia.android.theme.slidingmenu;

import android.view.View;

/**
 * Menu glissant.
 * Affiche deux vue latérales, avec la vue principale par dessus.
 *
 */
public interface SlidingMenu {

    /* ----------------------------------------------------------------------
     * Affichage
     * ---------------------------------------------------------------------- */

    /**
     * Modifie la visibilité du conteneur.
     */
    void setVisibility(int visibility);

    /**
     * Retourne la vue.
     * @return la vue de l'élément.
     */
    View getView();

    /**
     * Active ou désactive le mode statique.
     * @param on vrai pour activer le mode statique.
     */
    void setStatic(boolean on);

    /* ----------------------------------------------------------------------
     * Accès et configuration
     * ---------------------------------------------------------------------- */

    /**
     * Configuration de la vue principale.
     * @param view vue principale.
     */
    void setMainView(View view, boolean ignoreIme);

    /**
     * Configuration de la vue latérale gauche.
     * @param v vue latérale.
     */
    void setLeftView(View v);

    /**
     * Configuration de la vue latérale droite.
     * @param v vue latérale.
     */
    void setRightView(View v);

    /* ----------------------------------------------------------------------
     * Gestion des bezels
     * ---------------------------------------------------------------------- */

    /**
     * Indique si le menu peut glisser.
     * @return vrai si le glissement est possible.
     */
    boolean isSlidingEnabled();

    /**
     * Méthode permettant d'autoriser l'ouverture du menu de gauche par appui sur un des bord de l'écran.
     * @param locked Si défini à VRAI l'ouverture du menu de gauche est impossible à partir du bord.
     */
    void lockLeftView(boolean locked);

    /**
     * Méthode permettant d'autoriser l'ouverture du menu de droite par appui sur un des bord de l'écran.
     * @param locked Si défini à VRAI l'ouverture du menu de droite est impossible à partir du bord.
     */
    void lockRightView(boolean locked);

    /**
     * Ajout d'un écouteur d'évènements de glissement pour le bord gauche.
     * @param listener l'écouteur à mettre en place.
     */
    void addLeftBezelListener(BezelListener listener);

    /**
     * Retrait d'un écouteur d'évènements de glissement pour le bord gauche.
     * @param listener l'écouteur à enlever.
     */
    void removeLeftBezelListener(BezelListener listener);

    /**
     * Ajout d'un écouteur d'évènements de glissement pour le bord droit.
     * @param listener l'écouteur à mettre en place.
     */
    void addRightBezelListener(BezelListener listener);

    /* ----------------------------------------------------------------------
     * Gestion des instances internes
     * ---------------------------------------------------------------------- */

    /**
     * Cache le menu.
     */
    void showMainView();

    /**
     * Cache le menu instantanément.
     */
    void showMainViewImmediate();

    /**
     * Affiche le menu latéral gauche.
     */
    void showLeftView();

    /**
     * Affiche le menu latéral droit.
     */
    void showRightView();

    /**
     * True when the main view is in front, with neither side menu shown.
     */
    boolean isMainViewShowing();

    /**
     * True when the left side view is the one displayed.
     */
    boolean isLeftViewShowing();

    /**
     * True when the right side view is the one displayed.
     */
    boolean isRightViewShowing();

    /* ----------------------------------------------------------------------
     * BezelListener
     * ---------------------------------------------------------------------- */

    /**
     * Gestion des évènements liés au glissement du bord de l'écran.
     *
     */
    interface BezelListener {

        /**
         * Méthode appelée lorsque le bord du menu commence à glisser.
         */
        void onBezelStart();

        /**
         * Méthode appelée lorsque le bord du menu continue à glisser.
         * @param panel panneau en question.
         * @param slideOffset décalage du glissement.
         */
        void onBezelSlide(View panel, float slideOffset);

        /**
         * Méthode appelée lorsque le bord du menu a fini de glisser.
         */
        void onBezelEnd();
    }
}
