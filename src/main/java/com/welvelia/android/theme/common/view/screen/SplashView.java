package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.SplashHelper;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.theme.toolbar.BasicToolbarManager;

/**
 * Briques d'affichage d'écran d'accueil
 */
public class SplashView extends BaseScreen {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SplashView.class);

    public final ImageView backgroundImage;
    public final ImageView centerImage;
    public final ImageView centerBackgroundImage;
    public final ImageView topLeftImage;

    protected ImageTarget target;
    protected final boolean detachOnDestroy;

    /**
     * Constructeur utilisé pour un écran déjà inclus dans une activité
     * @param activity Activité cible
     */
    public SplashView(Activity activity) {
        // This constructor uses a container already in the activity layout. Because of that,
        // release() detaches it from its parent, and detachOnDestroy records that duty.
        super(activity, activity.findViewById(R.id.theme_splash_container), new BasicToolbarManager(activity));
        detachOnDestroy = true;

        // Affichage du container parent par défaut
        view.setVisibility(View.VISIBLE);

        // Composants d'affichage
        backgroundImage = (ImageView) view.findViewById(R.id.theme_splash_image_bg);
        centerImage = (ImageView) view.findViewById(R.id.theme_splash_image_center);
        centerBackgroundImage = (ImageView) view.findViewById(R.id.theme_splash_image_center_bg);
        topLeftImage = (ImageView) view.findViewById(R.id.theme_splash_image_top_left);
    }

    /**
     * Constructeur utilisé pour une inclusion à la volée
     * @param activity Activity
     * @param inflater Layout Inflater
     * @param container Conteneur parent
     * @param toolbarManager Gestionnaire de navigation locale
     */
    public SplashView(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager toolbarManager) {
        // The layout is inflated into the given container here. detachOnDestroy stays false, so
        // release() leaves the view tree to the caller.
        super(activity, inflater, container, R.layout.theme_splash, toolbarManager);
        detachOnDestroy = false;

        // Affichage du container parent par défaut
        view.setVisibility(View.VISIBLE);

        // Composants d'affichage
        backgroundImage = (ImageView) view.findViewById(R.id.theme_splash_image_bg);
        centerImage = (ImageView) view.findViewById(R.id.theme_splash_image_center);
        centerBackgroundImage = (ImageView) view.findViewById(R.id.theme_splash_image_center_bg);
        topLeftImage = (ImageView) view.findViewById(R.id.theme_splash_image_top_left);
    }

    /**
     * Affiche une ressource drawable en tant qu'image de fond
     * @param resId Identifiant de ressource drawable d'image de fond
     */
    public void setBackgroundResource(int resId) {
        // Affichage de l'image de fond
        android.support.design.widget.WindowBackgroundManager.of((AppCompatActivity) activity).setBackground(activity.getResources(), resId);
    }

    /**
     * Télécharge et affiche une image en tant qu'image de fond
     * @param url URL de l'image de fond
     * @param defaultResId Identifiant de ressource drawable de l'image de fond par défaut (0 si aucune)
     */
    public void loadBackground(String url, int defaultResId) {
        // Téléchargement et affichage de l'image de fond
        target = new ImageTarget(url, defaultResId);
        // The target is kept in a field so its callbacks can check it. After release() sets the
        // field to null, any later callback draws nothing.
        com.welvelia.android.imageloader.ImageLoaderFactory
                .getInstance(activity)             // Chargeur d'image
                .load(url)              // Url de l'image
                .memoryOnly()
                .intoTarget(target);             // Cible pour l'affichage
    }

    /**
     * Affiche une ressource drawable en tant qu'image centrale sans mise à l'échelle
     * @param resId Identifiant de ressource drawable d'image centrale
     */
    public void setCenterImageResource(int resId) {
        SplashHelper.loadSplashImage(centerImage, resId, new BitmapFactory.Options());
    }

    /**
     * Télécharge et affiche une image en tant qu'image centrale sans mise à l'échelle
     * @param url URL de l'image centrale
     */
    public void loadCenterImage(String url) {
        com.welvelia.android.imageloader.ImageLoaderFactory.getInstance(activity).load(url).skipCache().into(centerImage);
    }

    /**
     * Affiche une ressource drawable en tant qu'image de fond au centre de l'écran et de plein écran
     * @param resId Identifiant de ressource drawable d'image de fond
     */
    public void setCenterBackgroundResource(int resId) {
        SplashHelper.loadSplashImage(centerBackgroundImage, resId, new BitmapFactory.Options());
    }

    /**
     * Télécharge et affiche une image en tant qu'image de fond au centre de l'écran, au centre et à l'échelle
     * @param url URL de l'image de fond
     */
    public void loadCenterBackground(String url) {
        com.welvelia.android.imageloader.ImageLoaderFactory.getInstance(activity).load(url).skipCache().into(centerBackgroundImage);
    }

    /**
     * Affiche une ressource drawable en haut à gauche de l'écran
     * @param resId Identifiant de ressource drawable de l'image
     */
    public void setTopLeftImageResource(int resId) {
        SplashHelper.loadSplashImage(topLeftImage, resId, new BitmapFactory.Options());
        // The view is set to VISIBLE on every call, before and regardless of how the image request
        // turns out.
        topLeftImage.setVisibility(View.VISIBLE);
    }

    /**
     * Télécharge et affiche une image en haut à gauche de l'écran
     * @param url URL de l'image
     */
    public void loadTopLeftImage(String url) {
        // As with the resource variant, the view is made visible as soon as the load is requested.
        com.welvelia.android.imageloader.ImageLoaderFactory.getInstance(activity).load(url).skipCache().into(topLeftImage);
        topLeftImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void release() {
        // The base class is released first, then the container is detached if this screen owns it.
        super.release();

        // Détachement du container principal
        if (detachOnDestroy) {
            // A null parent means the view is already detached. Skipping removeView then lets
            // release() run more than once.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }

        // Libération de la cible
        target = null;
    }

    /**
     * Cible de chargement d'image de fond
     */
    public class ImageTarget extends com.welvelia.android.imageloader.api.TagTarget {

        protected final String imageUrl;
        /**
         * A value of 0 means no default image. The placeholder callback then does nothing.
         */
        protected final int placeholderResId;

        /**
         * Constructeur
         * @param imageUrl Url de l'image
         * @param placeholderResId Identifiant de la ressource image par défaut
         */
        public ImageTarget(String imageUrl, int placeholderResId) {
            this.imageUrl = imageUrl;
            this.placeholderResId = placeholderResId;
        }

        @Override
        public void onResourceReady(Bitmap resource, com.welvelia.android.imageloader.api.LoadSource source) {

            // This checks that this instance is still the latest target. Older loads, or any load
            // after release() clears the field, draw nothing.
            if (target == this) {

                // Affichage de l'image
                android.support.design.widget.WindowBackgroundManager.of((AppCompatActivity) activity).setBackground(resource, imageUrl);
            }
        }

        @Override
        public void onPlaceholder(Drawable placeholder) {

            // The Drawable argument is ignored. The stored resource id is shown instead, and only
            // if it is non-zero and the screen is not released.
            if ((placeholderResId != 0) && (target != null)) {

                // Affichage de l'image par défaut
                android.support.design.widget.WindowBackgroundManager.of((AppCompatActivity) activity).setBackground(activity.getResources(), placeholderResId);
            }
        }
    }

}
