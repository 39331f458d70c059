package com.welvelia.android.tv.root.view.screen;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.widget.SFRAutoResizeTextView;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.VideoPlayer;
import com.welvelia.android.tv.root.view.widget.MediaPlayerControllerView;
import com.welvelia.android.tv.service.ConfigProvider;

/**
 * Template d'affichage du player média
 *
 */
public class MediaPlayerScreen implements ViewProvider {

    /**
     * Log
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(MediaPlayerScreen.class);

    /**
     * Le container
     */
    private final ViewGroup rootView;

    /**
     * Le texte d'erreur
     */
    private final TextView errorView;

    /**
     * Le player vidéo
     */
    private ViewGroup videoView;

    /**
     * La view du controller
     */
    private MediaPlayerControllerView controllerView;

    /**
     * Le texte du titre (banner)
     */
    private final TextView titleView;

    /**
     * La vue du layout intéractif de restart
     */
    private final ViewGroup restartLoadingView;

    /**
     * Le layout intéractif de demarrage depuis sharecast
     */
    private final ViewGroup sharecastLoadingView;

    /**
     * GoogleCast
     */
    private ViewGroup googleCastView;

    /**
     * L'image de fond du chargement sharecast
     */
    private final ImageView sharecastSpinner;

    /**
     * L'image sharecast
     */
    private final ImageView sharecastImage;

    /**
     * Le texte du sous-titre (banner)
     */
    private final TextView subtitleView;

    /**
     * Le handler pour masquer les vues de chargement
     */
    private final Handler handler = new Handler();

    /**
     * Le contenu en cours
     */
    private MediaContentInfo contentInfo;

    /**
     * Le runner de hide de vue restart
     */
    private Runnable hideControllerTask = new Runnable() {
        // Fades restartLoadingView from alpha 1 to 0 over 2000 ms, then sets it GONE so it no
        // longer takes layout space.
        @Override
        public void run() {
            // Masquage progressif de la vue
            MediaPlayerControllerView.AnimationHelper.fadeView(restartLoadingView, 2000, 1, 0, new Runnable() {
                @Override
                public void run() {
                    restartLoadingView.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Same fade for the sharecast overlay; only scheduleSharecastHide posts it.
     */
    private Runnable hideSharecastTask = new Runnable() {
        @Override
        public void run() {
            // Masquage progressif de la vue
            MediaPlayerControllerView.AnimationHelper.fadeView(sharecastLoadingView, 2000, 1, 0, new Runnable() {
                @Override
                public void run() {
                    sharecastLoadingView.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Constructeur du template
     *
     * @param inflater
     * @param parent
     */
    public MediaPlayerScreen(LayoutInflater inflater, ViewGroup parent) {
        // Not attached to parent; getView() hands it to the caller.
        rootView = (ViewGroup) inflater.inflate(R.layout.tv_mediaplayer_screen, parent, false);

        // Views
        videoView = (ViewGroup) rootView.findViewById(R.id.video_view);

        // Texte d'erreur
        errorView = (TextView) rootView.findViewById(R.id.error_view);
        // The error text starts hidden; clearError returns it to this state.
        errorView.setVisibility(View.GONE);

        // Controller
        controllerView = (MediaPlayerControllerView) rootView.findViewById(R.id.tv_mediaplayer_mediacontroller);

        // Added before the title and subtitle lookups below, which search controllerView's
        // hierarchy.
        controllerView.addContentDescriptionView(R.layout.tv_mediaplayer_content_description);
        titleView = (TextView) controllerView.findViewById(R.id.media_content_title);
        subtitleView = (TextView) controllerView.findViewById(R.id.media_content_subtitle);

        controllerView.addContentActionView(R.layout.tv_mediaplayer_content_action);

        //Layout restart
        restartLoadingView = (ViewGroup) rootView.findViewById(R.id.tv_mediaplayer_restart_loading);

        //Layout restart from sharecast
        sharecastLoadingView = (ViewGroup) rootView.findViewById(R.id.tv_mediaplayer_sharecast_loading);
        // Both images are looked up inside the sharecast overlay, not the whole screen.
        sharecastSpinner = (ImageView) sharecastLoadingView.findViewById(R.id.sharecast_loading);
        sharecastImage = (ImageView) sharecastLoadingView.findViewById(R.id.sharecast_image);

        // Layout android cast
        googleCastView = (ViewGroup) rootView.findViewById(R.id.tv_mediaplayer_google_cast);
    }

    /**
     * Binding d'un contenu média et de charge
     */
    public void bindMediaContent(MediaContentInfo contentInfo, boolean showPip, boolean gesturesEnabled) {
        // Stored before updateTitles(), which reads it.
        this.contentInfo = contentInfo;

        updateTitles();

        // Binding du media player
        controllerView.setMediaAdapter(contentInfo);

        // Menu de gauche (chaines / replay)
        controllerView.setLeftMenuAdapter(MediaPlayerControllerView.LeftMenuAdapter.DISABLED);

        // Restart controller updates
        controllerView.startUpdates();

        // Show PiP button if needed
        controllerView.setPipButtonVisible(showPip);

        // Gérer la visibilité des gestures
        controllerView.setGesturesEnabled(gesturesEnabled);
    }

    /**
     * Afficheur de la progress bar
     *
     * @param isLoading
     */
    public void setLoading(boolean isLoading) {
        // true maps to LOADING and false to IDLE.
        controllerView.setLoadingState(isLoading ? VideoPlayer.PlayerState.LOADING : VideoPlayer.PlayerState.IDLE, false);
    }

    /**
     * Clear état d'erreur
     */
    public void clearError() {
        errorView.setText(null);
        errorView.setVisibility(View.GONE);
    }

    /**
     * Affichage du controller (sous-titres)
     */
    public void setControllerState(VideoPlayer.TimedTextCue subtitle) {
        // Display text
        controllerView.setSubtitle(subtitle);
    }

    /**
     * Panneau d'options caché
     */
    public boolean hideControllerIfShown() {
        // Si overlay affichée, on la cache
        if (controllerView.isOptionsPanelVisible()) {
            // Returns true only when the options panel was visible and has been reset. false means
            // nothing was hidden.
            controllerView.resetOptionsPanel();
            return true;
        }
        return false;
    }

    /**
     * With no content bound, the titles are left as they are. An empty title or subtitle hides its
     * view instead of showing blank text.
     */
    public void updateTitles() {
        // Mise à jour du titre (s'il y a)
        if (contentInfo != null) {
            String title = contentInfo.getTitle();
            if (TextUtils.isEmpty(title)) {
                this.titleView.setVisibility(View.GONE);
            } else {
                this.titleView.setVisibility(View.VISIBLE);
                this.titleView.setText(title);
            }
            String subtitle = contentInfo.getSubtitle();
            if (TextUtils.isEmpty(subtitle)) {
                this.subtitleView.setVisibility(View.GONE);
            } else {
                this.subtitleView.setVisibility(View.VISIBLE);
                this.subtitleView.setText(subtitle);
            }
        }
    }

    /**
     * Réinit des menus (focus)
     */
    public void resetControls() {
        controllerView.refresh();
    }

    /**
     * Activation du mode OTG ou non
     */
    public void setOtgContent(OTGContent contentOrNull) {
        controllerView.setOtgMode(contentOrNull);
    }


    /**
     * Change l'état du contrôleur Restart
     */
    public void setPlaybackState(boolean playable, int shift, long elapsed, long duration, int secondary) {
        // Show restart loader
        showRestartLoading();
        // Maj des infos dans le contrôleur Restart
        controllerView.showRestartSeekBar(playable, shift, elapsed, duration, secondary);
    }

    /**
     * Show the restart loader
     */
    private void showRestartLoading() {
        // Show restart loader
        restartLoadingView.setVisibility(View.VISIBLE);
        // Scheduling layout hiding
        handler.removeCallbacks(hideControllerTask);
        handler.postDelayed(hideControllerTask, 3000); // 3s
    }

    /**
     * Display a sharecast in loading  mode
     *
     * @param title         Asset title
     * @param imageUri      Asset image uri
     */
    public void showSharecast(String title, String imageUri) {
        ((SFRAutoResizeTextView)sharecastLoadingView.findViewById(R.id.sharecast_title)).setText(title);

        ImageLoader imageLoader = ImageLoader.getInstance(rootView.getContext());
        imageLoader.into(sharecastSpinner);
        imageLoader.into(sharecastImage);

        // A null URI leaves both images without a new load. An IllegalArgumentException from the
        // load chain is ignored, and the overlay is still shown.
        if (imageUri != null) {
            try {
                // Set spinner background
                int color = rootView.getContext().getResources().getColor(R.color.theme_color_sfr_black_40_transp);
                // The same image is loaded twice: blurred with radius 20 under an overlay colour
                // as the backdrop, and plain on top.
                imageLoader
                        .loadPath(imageUri)
                        .blur()                // Flou gaussien
                        .blurRadius(20)
                        .overlayColor(color)    // Sur-couche noire semi-transparente
                        .into(sharecastSpinner);

                // Set image background
                imageLoader
                        .loadPath(imageUri)
                        .into(sharecastImage);
            } catch(IllegalArgumentException e) {
            }
        }

        // Shown whatever the image outcome. It stays visible until scheduleSharecastHide runs.
        showSharecastLoading();
    }

    /**
     * An empty title keeps the previously set title text. Empty director, actors or description
     * hide their views, so nothing is left over from an earlier call.
     */
    public void showGoogleCast(String title, String imageUri, String description, String director, String actors) {

        Context context = rootView.getContext();
        if (!TextUtils.isEmpty(title)) {
            ((SFRAutoResizeTextView)googleCastView.findViewById(R.id.googlecast_title)).setText(title);
        }

        if (!TextUtils.isEmpty(director)) {
            googleCastView.findViewById(R.id.googlecast_directors).setVisibility(View.VISIBLE);
            ((SFRTextView)googleCastView.findViewById(R.id.googlecast_directors)).setText(context.getString(R.string.cast_directors, director));
        } else {
            googleCastView.findViewById(R.id.googlecast_directors).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(actors)) {
            googleCastView.findViewById(R.id.googlecast_actors).setVisibility(View.VISIBLE);
            ((SFRTextView)googleCastView.findViewById(R.id.googlecast_actors)).setText(context.getString(R.string.cast_actors, actors));
        } else {
            googleCastView.findViewById(R.id.googlecast_actors).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(description)) {
            googleCastView.findViewById(R.id.googlecast_description).setVisibility(View.VISIBLE);
            ((SFRTextView)googleCastView.findViewById(R.id.googlecast_description)).setText(description);
        } else {
            googleCastView.findViewById(R.id.googlecast_description).setVisibility(View.GONE);
        }

        // Same two-layer image load as showSharecast: blurred background and plain image. An
        // IllegalArgumentException is ignored.
        if (imageUri != null) {
            // Set image background
            ImageLoader imageLoader = ImageLoader.getInstance(rootView.getContext());
            try {
                int color = rootView.getContext().getResources().getColor(R.color.theme_color_sfr_black_40_transp);
                imageLoader
                        .loadPath(imageUri)
                        .blur()                // Flou gaussien
                        .blurRadius(20)
                        .overlayColor(color)    // Sur-couche noire semi-transparente
                        .into((ImageView)googleCastView.findViewById(R.id.googlecast_background));

                imageLoader
                        .loadPath(imageUri)
                        .into((ImageView) googleCastView.findViewById(R.id.googlecast_image));
            } catch(IllegalArgumentException e) {
            }
        }

        // The device line starts in its loading wording until a later state update.
        updateCastingDevice(VideoPlayer.PlayerState.LOADING);
        showGoogleCastView();
    }

    public void updateCastingDevice(VideoPlayer.PlayerState playerState) {

        // The application context must implement ConfigProvider; otherwise this cast throws
        // ClassCastException.
        ConfigProvider config = (ConfigProvider) rootView.getContext().getApplicationContext();
        String deviceName = config.getServiceProvider().getCastService().getDeviceName();

        // Without a device name the casting line is hidden.
        if (!TextUtils.isEmpty(deviceName)) {
            googleCastView.findViewById(R.id.googlecast_casting_on_device).setVisibility(View.VISIBLE);
            // States other than IDLE, LOADING, PLAY and PAUSE keep the previous text.
            switch (playerState) {
                case IDLE:
                case LOADING:
                    ((SFRTextView)googleCastView.findViewById(R.id.googlecast_casting_on_device)).setText(rootView.getContext().getString(R.string.cast_load_on_device, deviceName));
                    break;
                case PLAY:
                case PAUSE:
                    ((SFRTextView)googleCastView.findViewById(R.id.googlecast_casting_on_device)).setText(rootView.getContext().getString(R.string.cast_play_on_device, deviceName));
                    break;
            }
        } else {
            googleCastView.findViewById(R.id.googlecast_casting_on_device).setVisibility(View.GONE);
        }
    }

    public void showCenterMediaControl() {
        controllerView.setCenterMediaControlVisible(true);
    }

    public void setSharecastSubtitle(String subtitle) {
        // Setting the subtitle also makes the sharecast overlay visible.
        showSharecastLoading();
        ((SFRTextView)sharecastLoadingView.findViewById(R.id.sharecast_subtitle)).setText(subtitle);
    }

    public void showSharecastLoading() {
        sharecastLoadingView.setVisibility(View.VISIBLE);
    }

    public void showGoogleCastView() {
        googleCastView.setVisibility(View.VISIBLE);
    }

    public void scheduleSharecastHide() {
        // The overlay stays for 3000 ms, then fades over 2000 ms.
        handler.postDelayed(hideSharecastTask, 3000);
    }

    /**
     * The object bound in bindMediaContent feeds both the controller and the banner titles.
     */
    public interface MediaContentInfo extends MediaPlayerControllerView.MediaAdapter {
        public String getTitle();
        public String getSubtitle();
    }

    @Override
    public View getView() {
        return rootView;
    }



    /**
     * Afficheur de snackbar
     *
     * @param message
     * @param duration
     */
    public void showSnackbar(CharSequence message, int duration) {
        Snackbar snackbar = Snackbar.make(rootView, message, duration);
        // The inset is applied before show().
        SystemBarPadding.applySnackbarInset(snackbar);
        snackbar.show();
    }

    /**
     * Bascule l'état d'affichage du contrôleur
     */
    public void setControlsVisibility(MediaPlayerControllerView.ControlsVisibility visibility) {
        controllerView.setMediaControlsVisibility(visibility);
    }

    /**
     * Accès à la view du player vidéo
     */
    public ViewGroup getVideoView() {
        return videoView;
    }

    /**
     * Modifie l'échelle du lecteur vidéo
     * @param scale
     */
    public void setVideoScale (double scale) {
        // The same factor on both axes keeps the video's proportions.
        videoView.setScaleX((float)scale);
        videoView.setScaleY((float)scale);
    }

    /**
     * Retourne la largeur de la vue video
     */
    public int getVideoWidth() {
        // Width after scaling, e.g. 1000 px at scale 0.5 gives 500.
        return Math.round(videoView.getWidth() * videoView.getScaleX());
    }

    /**
     * Retourne la hauteur de la vue video
     */
    public int getVideoHeight() {
        return Math.round(videoView.getHeight() * videoView.getScaleY());
    }

    /**
     * Définit le ratio d'affichage de la vidéo
     */
    public void setAspectRatio(int videoWidth, int videoHeight) {
        // Fits the video inside the scaled view. In a 1920x1080 view (aspect 1.78), a 4:3 video
        // (1.33) keeps height 1080 and gets width 1440. A 2.35 video gets width 1920 and height
        // 817.
        int width = getVideoWidth();
        int height = getVideoHeight();
        float videoAspect = (float)videoWidth / videoHeight;
        float screenAspect = (float)width / height;
        if (videoAspect > screenAspect) {
            height = (int)(width / videoAspect);
        }
        else {
            width = (int)(height * videoAspect);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // Centred so the leftover space is split evenly on both sides.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        videoView.setLayoutParams(params);
    }

    /**
     * La libération des ressources
     */
    public void release() {
        contentInfo = null;
        // Removing the pending hides stops their fades from running after release.
        handler.removeCallbacks(hideControllerTask);
        handler.removeCallbacks(hideSharecastTask);
        // Libérer le controller
        controllerView.release();
    }

}
