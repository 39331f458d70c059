package com.welvelia.android.tv.root;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.theme.helper.BezelThemeDelegate;

/**
 * Host of the application content, giving access to the toolbar, the title and the screen orientation.
 */
public interface MainView extends ActivityHost {

    /** Requested screen orientation */
    enum Orientation {
        PORTRAIT,
        LANDSCAPE,
        SENSOR
    }

    /** Interface for a listener that receives updates to the action bar title */
    interface TitleListener {
        /**
         * Callback for actionbar title modification
         *
         * @param title New title to display.
         */
        void onTitleChanged(String title);
    }

    /**
     * Counterpart of TitleListener for the subtitle, registered through addSubtitleListener.
     */
    interface SubtitleListener {
        void onSubtitleChanged(String subtitle);
    }

    /**
     * Request a specific screen orientation.
     *
     * @param orientation Portrait, Landscape or Sensor orientation.
     */
    void setOrientation(Orientation orientation);

    /**
     * Adds a listener for subtitle changes.
     *
     * @param listener Listener to call when the requested subtitle changes.
     */
    void addSubtitleListener(SubtitleListener listener);

    /**
     * Adds a listener for title changes.
     *
     * @param listener Listener to call when the requested title changes.
     */
    void addTitleListener(TitleListener listener);
    void setTitle(String title);

    /**
     * The message comes with an optional Bundle of extra data for the host.
     */
    void showMessage(String message, Bundle data);

    /**
     * Toolbar visibility is set separately from setFullscreen; the two are separate calls.
     */
    void setToolbarVisible(boolean visible);

    void setFullscreen(boolean fullscreen);

    Toolbar getToolbar();

    void reload();

    /**
     * Enter immersive full-screen mode.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void enterImmersiveMode();

    /**
     * Gives the hosting application typed as SFRTvApplication, so callers reach its abstract
     * services without a cast.
     */
    SFRTvApplication getTvApplication();

    BezelThemeDelegate getThemeHelper();
}
