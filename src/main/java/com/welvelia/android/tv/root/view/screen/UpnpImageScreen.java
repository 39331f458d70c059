/*
 * Displays one image loaded from a path, switching between loading, image and error states.
 * loadImage shows the spinner first, and the ImageLoader callback then picks the image state or
 * the error state.
 */
package com.welvelia.android.tv.root.view.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen displaying a UPnP image with its loading and error states
 */
public class UpnpImageScreen implements ViewProvider {

    private static final Logger logger = LoggerFactory.getLogger(UpnpImageScreen.class);
    private final ProgressBar loadingBar;

    private final View view;
    private final ImageView imageView;
    private final TextView errorView;

    public UpnpImageScreen(LayoutInflater inflater, ViewGroup container) {
        view = inflater.inflate(R.layout.upnp_image_viewer, container, false);
        imageView = (ImageView) view.findViewById(R.id.upnp_image_viewer);

        loadingBar = (ProgressBar) view.findViewById(R.id.content_loading_progressbar);
        errorView = (TextView) view.findViewById(R.id.loading_error);
    }

    public void loadImage(final String path) {
        // Entering the loading state first keeps a previous image or error off screen while the
        // new path loads; INVISIBLE keeps the image's layout size.
        showLoading();
        ImageLoader.getInstance(view.getContext())
                .loadPath(path)
                .into(imageView, new ImageLoader.LoadListener() {
                    @Override
                    public void onSuccess() {
                        showImage();
                    }

                    @Override
                    public void onError() {
                        // path is final so that the callback can put it into the error text.
                        showError(path);
                    }
                });
    }

    private void showLoading() {
        errorView.setVisibility(View.GONE);
        imageView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void showImage() {
        imageView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves the image view untouched; after loadImage it is still invisible from the loading
     * state, so only the error text shows.
     */
    public void showError(String path) {
        loadingBar.setVisibility(View.INVISIBLE);
        errorView.setText(view.getResources().getString(R.string.upnp_media_loading_error, path));
        errorView.setVisibility(View.VISIBLE);
    }

    public void clearImage() {
        ImageLoader.getInstance(view.getContext()).into(imageView);
    }

    @Override
    public View getView() {
        return view;
    }
}
