/*
 * Base controller for TV screens that picks, loads and shows the activity background and gives
 * access to the toolbar. inflateScreen first resets every per-screen flag to its default, then
 * reads the display-param keys that hide the toolbar, supply a background image, or force or
 * disable the background. onScreenReady then shows the chosen image or falls back to the adaptive
 * default. Later, applyImage and refreshBackground replace the shared backgroundImage and call
 * showBackground. The BackgroundImageCallback applies a loaded bitmap only while its source still
 * equals backgroundImage, so a late result from an older load is dropped.
 */
package com.welvelia.android.tv.root.view.controller;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.util.BitmapEffects;
import com.welvelia.android.theme.common.view.fragment.ThemeScreenController;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.ErrorHandler2;
import com.welvelia.android.tv.root.helpers.ImageLoader;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.view.actionbar.ActionBarHelper;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SFR TV Screen controller base class.
 * This controller manages the common behaviour for all the screens:
 * Theme management and ToolBar management.
 *
 */
public abstract class BaseTvScreen<Screen extends ViewProvider> extends ThemeScreenController<SFRTvApplication, Screen> {
    ///////////////////////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////////////////////
    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(BaseTvScreen.class);

    /**
     * Callback of the most recent showBackground call; null until the first load. It is handed to
     * the shared loader before being replaced, so each new load starts from the previous callback.
     */
    protected BackgroundImageCallback backgroundCallback;


    /** Toolbar */
    protected Toolbar toolbar = null;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the screen.
     */
    protected Handler handler = new Handler();

    /** Hide toolbar on this screen */
    protected boolean toolbarHidden = false;

    /**
     * Read from "tca_bkb_eau"; set back to true on every inflateScreen.
     */
    protected boolean autoUpdateEnabled = true;

    /**
     * Read from "tca_bkb_is", but ignored whenever the params also contain "loading_view_back".
     */
    protected boolean showImage = false;

    /**
     * Read from "tca_bkb_sil", with the same "loading_view_back" exclusion as showImage.
     */
    protected boolean silent = false;

    /** Current background source */
    protected ImageLoader.ImageSource backgroundImage = null;

    /** Use the SFR Play background */
    protected boolean useSfrBackground = false;

    /** Do not show any background */
    protected boolean disableBackground = false;

    /**
     * Read from "tca_bki_ti"; -1 means no id was given. MyContentScreen's pager passes ids
     * starting at 1.
     */
    protected int sourceId = -1;

    /**
     * Used only by updateBackground to take a screenshot of the activity.
     */
    private BitmapEffects backgroundProvider = new BitmapEffects();

    /** helper */
    protected ErrorHandler2 menuHelper = null;

    /**
     * Created once in the constructor; getToolbar falls back to it when no toolbar was set
     * explicitly.
     */
    private final ActionBarHelper.ActionBarController toolbarController;


    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    public BaseTvScreen(final ActivityHost assistant, final Bundle savedState) {
        // The super constructor runs first. The cast below needs the host activity to be an
        // AppCompatActivity, or construction throws ClassCastException.
        super(assistant, savedState);
        // Prepare
        toolbarController = ActionBarHelper.create((AppCompatActivity) host);
    }

    public ActionBarHelper.ActionBarController getToolbarController() {
        return toolbarController;
    }



    @Override
    public Screen inflateScreen(final LayoutInflater layoutInflater, final ViewGroup container, final String currentTag, final Bundle displayParams) {
        // Default values
        toolbarHidden = false;
        // The defaults are reset on every inflation, so values read from an earlier bundle cannot
        // carry over to this one.
        showImage = false;
        silent = false;
        sourceId = -1;
        autoUpdateEnabled = true;
        backgroundImage = null;
        useSfrBackground = false;
        disableBackground = false;

        // If extras available
        if (displayParams != null) {
            // Each key is read only when present, so a missing key keeps its default. Without
            // this, for example, getBoolean would return false for "tca_bkb_eau" and turn
            // auto-update off.
            if (displayParams.containsKey("tca_bkb_dtu")) {
                // Hide toolbar
                toolbarHidden = displayParams.getBoolean("tca_bkb_dtu");
            }

            // Any "loading_view_back" entry blocks both showImage and silent, whatever their own
            // values are.
            if (displayParams.containsKey("tca_bkb_is") && !displayParams.containsKey("loading_view_back")) {
                showImage = displayParams.getBoolean("tca_bkb_is");
            }

            if (displayParams.containsKey("tca_bkb_sil") && !displayParams.containsKey("loading_view_back")) {
                silent = displayParams.getBoolean("tca_bkb_sil");
            }

            if (displayParams.containsKey("tca_bki_ti")) {
                sourceId = displayParams.getInt("tca_bki_ti");
            }

            if (displayParams.containsKey("tca_bkb_eau")) {
                autoUpdateEnabled = displayParams.getBoolean("tca_bkb_eau");
            }

            if (displayParams.containsKey("tca_bkp_bii")) {
                // Create image source
                final SFRImageInfo imageInfo = displayParams.getParcelable("tca_bkp_bii");
                // An image without a URI is ignored. backgroundImage then stays null, and
                // onScreenReady uses the adaptive default.
                if (imageInfo != null && imageInfo.getUri() != null) {
                    backgroundImage = new ImageLoader.ImageInfoSource(activity, imageInfo);
                }
            }

            if (displayParams.containsKey("tca_bkb_dbob")) {
                // Hide screen background
                disableBackground = displayParams.getBoolean("tca_bkb_dbob");
            }

            if (displayParams.containsKey("tca_bkb_nf")) {
                // Force the SFR Play background
                useSfrBackground = displayParams.getBoolean("tca_bkb_nf");
            }

            // Select background
            if (!disableBackground) {
                // Priority order is: disabled, then forced SFR, then the supplied image. For
                // example, "tca_bkp_bii" with a valid URI plus "tca_bkb_nf"=true ends with the SFR
                // Play resource. Adding "tca_bkb_dbob"=true ends with null.
                if (useSfrBackground) {
                    backgroundImage = createSfrPlayBackground();
                }
            } else {
                backgroundImage = null;
            }
        }

        // Call super method
        return super.inflateScreen(layoutInflater, container, currentTag, displayParams);
    }


    /**
     * With the background disabled, nothing is shown at all, not even the default.
     */
    @Override
    public void onScreenReady() {
        // Call super
        super.onScreenReady();

        // Show background by default once the screen is ready
        if (!disableBackground) {
            if (backgroundImage != null) {
                showBackground(backgroundImage, null);
            } else {
                applyDefaultBackground();
            }
        }
    }

    /**
     * An existing source is kept. The adaptive resource is created only when none is set.
     */
    protected void applyDefaultBackground() {
        // Adaptive background
        if (backgroundImage == null) {
            backgroundImage = createAdaptiveBackground();
        }
        showBackground(backgroundImage, null);
    }

    /**
     * Always replaces backgroundImage, dropping any image source. Because both results are
     * ResourceImage, the showBackground call takes the resource branch and cannot come back here.
     */
    public void refreshBackground() {
        // SFR or Adaptive
        if (useSfrBackground) {
            backgroundImage = createSfrPlayBackground();
        } else {
            backgroundImage = createAdaptiveBackground();
        }

        // Show
        showBackground(backgroundImage, null);
    }

    /**
     * Does nothing until the feature config is loaded. It applies a screenshot directly, without
     * touching backgroundImage or backgroundCallback.
     */
    public void updateBackground(){
        if(app.getServiceProvider().getFeatureConfig().isLoaded()){
            Bitmap bitmap = backgroundProvider.screenshot(activity);
            ImageLoader.applyBackground(activity, bitmap);
        }
    }

    /**
     * A new image source is used only when the dynamic-background setting is on and the image has
     * a URI. Any other case falls back to the SFR or adaptive resource, and the caller's callback
     * is then not used.
     */
    public void applyImage(final SFRImageInfo image, final com.welvelia.android.common.ImageLoader.ImageCallback callback) {
        // Background image ?
        if (SettingsStore.isBackgroundDynamic(activity)) {
            if (image != null && image.getUri() != null) {
                // New source
                backgroundImage = new ImageLoader.ImageInfoSource(activity, image);
                showBackground(backgroundImage, callback);
            } else {
                // Refresh background
                refreshBackground();
            }
        } else {
            refreshBackground();
        }
    }

    public ImageLoader.ImageSource createSfrPlayBackground() {
        return new ImageLoader.ResourceImage(activity, R.drawable.background_sfrplay);
    }

    public ImageLoader.ImageSource createAdaptiveBackground() {
        // Drawable and tint are read from settings on each call, so refreshBackground picks up
        // setting changes.
        return new ImageLoader.ResourceImage(activity, SettingsStore.getBackgroundDrawable(activity), SettingsStore.getBackgroundTint(activity));
    }

    /**
     * Set toolbar
     * @param toolbar
     */
    public void setToolbar(final Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * @return the toolbar, or null when it is hidden on this screen
     */
    public Toolbar getToolbar() {
        // A hidden toolbar wins; next comes a toolbar passed to setToolbar, then the controller's
        // toolbar.
        return !toolbarHidden ? (toolbar != null ? toolbar : toolbarController.getToolbar()) : null;
    }




    /**
     * Show the background for the screen.
     * @param source
     * @param callback
     */
    protected void showBackground(final ImageLoader.ImageSource source, final com.welvelia.android.common.ImageLoader.ImageCallback callback) {
            // Try to show it
        if(app.getServiceProvider().getFeatureConfig().isLoaded() && source != null){
            // Works only when the feature config is loaded and the source is non-null. A caller
            // callback that is a BackgroundImageCallback becomes the tracked one. Otherwise a new
            // tracked callback is built for the source, but it drives the load only when the
            // caller passed null. Resources load directly. URLs load only with dynamic backgrounds
            // on. Any other source falls back to refreshBackground. A ServiceException leaves the
            // background unchanged.
            try {
                            // Stop current backgroud
                com.welvelia.android.common.ImageLoader.getInstance(activity).intoCallback(backgroundCallback);

                // Check if there is already a valid callback
                if (callback instanceof BaseTvScreen.BackgroundImageCallback) {
                    // Just update the source
                    backgroundCallback = (BackgroundImageCallback) callback;
                } else {
                    // Create a new callback
                    backgroundCallback = new BackgroundImageCallback(source);
                }

                // Apply the callback if none was provided
                final com.welvelia.android.common.ImageLoader.ImageCallback imageCallback = callback != null ? callback : backgroundCallback;

                // Load resource or web url
                if (source instanceof ImageLoader.ResourceImage) {
                    // Local drawable
                    ImageLoader.loadResourceImage((ImageLoader.ResourceImage) source, imageCallback);
                } else if (SettingsStore.isBackgroundDynamic(activity) && source.getImageUrl() != null) {
                    // Image must be retrieved
                    ImageLoader.loadImage(source, imageCallback);
                } else {
                    // Image has been removed meanwhile
                    refreshBackground();
                }

            } catch (final ServiceException e) {
                // No background
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////
    // CUSTOM METHODS
    //////////////////////////////////////////////////////////////////////////
    /**
     * @return the menu helper, created on first use
     */
    public ErrorHandler2 getMenuHelper() {
        // Created lazily on first call and then reused. It requires app to implement
        // ConfigProvider.
        if (menuHelper == null) {
            menuHelper = new ErrorHandler2(activity, (ConfigProvider) app, this, null);
        }
        return menuHelper;
    }


    public void forwardToScreen(String navItem, final Bundle displayParams) {
        // Before the screen is inflated, the request is dropped without navigating.
        if (screen != null) {
            // Reuse navigation router
            getRouter().navigate(navItem, displayParams);
        }
    }


    /**
     * Tied to one image source for its whole life. Its results count only while that source is
     * still the screen's current backgroundImage.
     */
    protected class BackgroundImageCallback implements com.welvelia.android.common.ImageLoader.ImageCallback {
        /** Image source*/
        private final ImageLoader.ImageSource background;
        Object tag;

        /**
         * @param background
         */
        public BackgroundImageCallback(final ImageLoader.ImageSource background) {
            this.background = background;
        }


        /**
         * Results are ignored once the screen is gone or backgroundImage has changed. A null
         * bitmap for a URL source falls back to refreshBackground. A null bitmap for a resource
         * source is still passed to applyBackgroundWithTag.
         */
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final LoadSource cacheLevel) {
            // Make sure we have a background and a screen
            // and the source is still the same
            if(BaseTvScreen.this.screen != null && background != null && background.equals(backgroundImage)) {

                // Apply SFR background if no thumbmail
                if (bitmap == null && !(background instanceof ImageLoader.ResourceImage)) {
                    refreshBackground();
                } else {
                    // Apply to activity for analysis
                    ImageLoader.applyBackgroundWithTag(activity, bitmap, background.getImageUrl());
                    // The tag is cleared after each applied bitmap.
                    setTag(null);
                }
            }
        }


        @Override
        public void onPrepareLoad(final Drawable placeHolder) {
            // No placeholder
        }


        @Override
        public void onLoadFailed(final Drawable fallback) {
            // No fallback
        }

        @Override
        public void setTag(final Object tag) {
            this.tag = tag;
        }

        @Override
        public Object getTag() {
            return tag;
        }
    }


    public enum ScreenMode {
        HUB, EXPLORER, ITEM
    }

    public boolean isUseSfrBackground() {
        return useSfrBackground;
    }
}
