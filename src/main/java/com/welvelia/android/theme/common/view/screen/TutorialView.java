package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.theme.widget.SFRDotStepperView;

/**
 * Vue de tutoriel standard
 */
public class TutorialView extends BaseScreen implements View.OnClickListener {

    /** Logger de la classe */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(TutorialView.class);

    /**
     * This stays null until setListener. Every notification checks it, so clicks and page changes
     * before then are dropped.
     */
    protected TutorialListener listener = null;

    protected final ImageView backgroundImage = (ImageView) view.findViewById(R.id.theme_tutorial_background);
    protected final ViewPager viewPager = (ViewPager) view.findViewById(R.id.theme_tutorial_viewpager);
    protected final SFRDotStepperView stepper = (SFRDotStepperView) view.findViewById(R.id.theme_tutorial_stepper);
    protected final ImageView closeButton = (ImageView) view.findViewById(R.id.theme_tutorial_close);
    protected final Button startButton = (Button) view.findViewById(R.id.theme_tutorial_start);
    protected final TextView errorText = (TextView) view.findViewById(R.id.theme_tutorial_error_text);

    /**
     * Constructeur
     * @param activity Activité
     * @param inflater Layout Inflater
     * @param container ViewGroup racine obligatoire
     * @param toolbarManager Navigation locale de l'écran (contenant la toolbar)
     */
	public TutorialView(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager toolbarManager) {
		// Field initializers run between this super call and the statements below. That includes
		// the views and pageChangeListener declared further down, so they are already set here.
		super(activity, inflater, container, R.layout.theme_tutorial_screen, toolbarManager);

        // Création de la vue
        closeButton.setOnClickListener(this);
        // Both buttons share this class's onClick, which dispatches on the view id.
        startButton.setOnClickListener(this);

        // Ecoute de changement de slide
        viewPager.addOnPageChangeListener(pageChangeListener);
	}

    /**
     * Modifie l'image de fond
     * @param resId Identifiant de ressource
     */
    public void setBackgroundImage(int resId) {
        // An id of 0 hides the image instead of loading one. A later non-zero id never sets it
        // back to VISIBLE, so it stays GONE.
        if (resId == 0) {
            backgroundImage.setVisibility(View.GONE);
        } else {
            com.welvelia.android.imageloader.ImageLoaderFactory.getInstance(activity).load(resId).memoryOnly().into(backgroundImage);
        }
    }

    @Override
    public void onClick(View view) {

        // Only the close and start ids trigger a callback. A click is ignored when no listener is
        // set.
        int id = view.getId();

        if (listener != null) {
            if (id == R.id.theme_tutorial_close) {
                listener.onCloseClicked();
            } else if (id == R.id.theme_tutorial_start) {
                listener.onStartClicked();
            }
        }
    }
	
	// ===========================================================
	// LIFECYCLE UPDATE
	// ===========================================================

    /** Page change listener */
    protected final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        /**
         * This method will be invoked when the current page is scrolled, either as part
         * of a programmatically initiated smooth scroll or a user initiated touch scroll.
         *
         * @param position             Position index of the first page currently being displayed.
         *                             Page position+1 will be visible if positionOffset is nonzero.
         * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
         * @param positionOffsetPixels Value in pixels indicating the offset from position.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Nothing to do yet
        }

        /**
         * This method will be invoked when a new page becomes selected. Animation is not
         * necessarily complete.
         *
         * @param position Position index of the new selected page.
         */
        @Override
        public void onPageSelected(int position) {

            // Dot stepper
            stepper.setPage(position);

            // Croix/Start
            if ((viewPager.getAdapter().getCount() - 1) == position) {
                // Only the last page (position == count - 1, e.g. 3 of 4 pages) swaps the cross
                // for the start button. getAdapter() is dereferenced here, so an adapter must be
                // set.
                closeButton.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
            }

            // Notification
            if (listener != null) {
                // The listener is notified after the stepper and buttons are already updated.
                listener.onPageChanged(position);
            }
        }

        /**
         * Called when the scroll state changes. Useful for discovering when the
         * user begins dragging, when the pager is automatically settling to the current page,
         * or when it is fully stopped/idle.
         *
         * @param state The new scroll state.
         * @see ViewPager#SCROLL_STATE_IDLE
         * @see ViewPager#SCROLL_STATE_DRAGGING
         * @see ViewPager#SCROLL_STATE_SETTLING
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            // Nothing to do yet
        }
    };

    /**
     * Modifie l'adapteur du viewpager
     * @param adapter PagerAdapter du Viewpager
     */
    public void setPagerAdapter(PagerAdapter adapter) {

        // Modification de l'adapter
        viewPager.setAdapter(adapter);

        // Modification du nombre de page du stepper
        stepper.setMaxCount((adapter != null) ? adapter.getCount() : 0);

        // Si il n'y a aucune page, on ferme le tutorial
        if ((listener != null) && (adapter != null) && (adapter.getCount() == 0)) {
            // An adapter with zero pages is treated as an immediate start click. With no listener,
            // or a null adapter, the close button is shown instead.
            listener.onStartClicked();
        } else {
            // Only the cross is shown here. The start button keeps its visibility until the last
            // page is selected.
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Affiche une erreur de téléchargement du tutoriel
     * @param show Indique si il faut afficher le message d'erreur ou cacher le message
     */
    public void showError(boolean show) {

        // Gestion de l'affichage du message d'erreur
        errorText.setVisibility(show ? View.VISIBLE : View.GONE);

        // Gestion de l'affichage du bouton "quitter" du CTA
        startButton.setVisibility(show ? View.VISIBLE : View.GONE);
        // Hiding the error does not restore the button's original label. The close label set here
        // stays.
        if (show) {
            showCloseLabel();
        }
    }

    /**
     * Modifie le label du "CTA" - dans le cas d'un showerror pour un texte de fermeture du tutoriel
     */
    public void showCloseLabel() {
        // This overwrites the start button text, and nothing in this class sets it back.
        startButton.setText(R.string.theme_btn_close);
    }

	// ===========================================================
	// LISTENERS
	// ===========================================================

    /**
     * Modifie le listener de notifications utilisateur
     * @param listener Notifications utilisateur
     */
    public void setListener(TutorialListener listener) {
        // Passing null is accepted and silences all notifications.
        this.listener = listener;
    }

	// ===========================================================
	// LIFECYCLE
	// ===========================================================

    @Override
    public void release() {
        super.release();

        // Libération du viewpager
        if (!activity.isFinishing()) {
            // This is skipped when the activity is finishing. The pager then keeps its adapter and
            // page listener.
            viewPager.removeOnPageChangeListener(pageChangeListener);
            viewPager.setAdapter(null);
        }

        // Libération du listener
        listener = null;

        // Libération des listeners clicks
        startButton.setOnClickListener(null);
        // Click listeners are cleared whether or not the activity is finishing.
        closeButton.setOnClickListener(null);
    }

	// ===========================================================
	// INNER CLASSES
	// ===========================================================

    /**
     * Listener de notification utilisateur
     */
    public interface TutorialListener {

        /**
         * Appelé lorsque le slide du tutoriel change
         * @param position Position actuelle du tutoriel
         */
        void onPageChanged(int position);

        /**
         * Appelé lorsque l'utilisateur clique sur le bouton de fermeture du tutoriel
         */
        void onCloseClicked();

        /**
         * Appelé lorsque l'utilisateur clique sur le bouton de démarrage
         */
        void onStartClicked();
    }

}
