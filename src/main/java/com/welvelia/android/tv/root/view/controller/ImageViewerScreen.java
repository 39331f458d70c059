/*
 * Shows a single image: createScreen shows the toolbar, reuses or builds one UpnpImageScreen held
 * in the inherited screen field, and asks it to load the path passed under "imagePath".
 * onTitleChanged releases that view by clearing its image and nulling the field, so the next
 * createScreen builds a fresh one. The screen always asks for the inner panel and declares
 * "/imageviewer", the same path the tab controller gives each image page.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.root.view.screen.UpnpImageScreen;

/**
 * Controller screen for image viewing
 *
 */
public class ImageViewerScreen extends BaseTvScreen {

    /** Class logger */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ImageViewerScreen.class);


    /**
     * @see BaseTvScreen
     */
    @Override
    public ViewProvider inflateScreen(final LayoutInflater inflater, final ViewGroup parent, final String path, final Bundle args) {
        // Delegates so that createScreen can return the concrete UpnpImageScreen while this hook
        // returns a ViewProvider.
        return createScreen(inflater, parent, path, args);
    }

    /**
     *
     * @param host The parent {@link com.welvelia.android.common.ActivityHost}
     * @param results
     */
    public ImageViewerScreen(final ActivityHost host, final Bundle results) {
        super(host, results);
    }

    /**
     * Create the view
     *
     * @param inflater
     * @param parent
     * @param path
     * @param args
     * @return created view
     */
    public UpnpImageScreen createScreen(final LayoutInflater inflater, final ViewGroup parent, final String path, final Bundle args) {
        getToolbarController().show();

        // The view is built once and then kept, and only the image is reloaded, so a repeated
        // createScreen with new args swaps the picture without inflating again.
        if (screen == null) {
            screen = new UpnpImageScreen(inflater, parent);
        }

        ((UpnpImageScreen)screen).loadImage(args.getString("imagePath"));

        return ((UpnpImageScreen)screen);
    }

    /**
     * @see BaseTvScreen#onShow()
     */
    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * @see BaseTvScreen#resolvePanel(String, Bundle)
     */
    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(final String path, final Bundle args){
        return KeyHandlingScreen.PanelPosition.INNER;
    }

    /**
     * @see BaseTvScreen#requiredPermissions()
     */
    @Override
    public String[] requiredPermissions() {
        return new String[]{
                "/imageviewer"
        };
    }

    /**
     * @see com.welvelia.android.tv.root.view.controller.BaseTvScreen#onTitleChanged(String)
     */
    @Override
    public void onTitleChanged(final String path) {
        super.onTitleChanged(path);

        // The guard lets this run before any view exists or run twice without failing the cast;
        // after it, createScreen must build a new UpnpImageScreen.
        if (screen != null) {
            ((UpnpImageScreen)screen).clearImage();
            screen = null;
        }
    }
}
