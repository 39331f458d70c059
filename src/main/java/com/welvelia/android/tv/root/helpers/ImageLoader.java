/*
 * Describes where an image comes from, either a drawable resource or a URI taken from image info,
 * and passes each request to the shared common image loader. Resource images are loaded fitted to
 * their target, with an optional tint color passed as fallback. Other sources are loaded small,
 * centre-cropped and blurred. Results arrive through the given callback, and
 * applyBackgroundWithTag sets a bitmap as the window background of an AppCompat activity.
 */
package com.welvelia.android.tv.root.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.welvelia.android.common.ImageLoader.ImageCallback;
import com.welvelia.android.common.ImageLoader.ImageRequest;
import com.welvelia.android.theme.helper.DisplayMetricsUtil;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.service.ServiceException;

/**
 * {@link com.welvelia.android.common.ImageLoader} managing/delegating wrapper
 */
public class ImageLoader {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ImageLoader.class);


    /**
     * Base type holding the context used to build resource URIs and to reach the loader. Two
     * sources count as equal when their image URLs are equal or both null.
     */
    public abstract static class ImageSource {

        protected final Context context;

        public ImageSource(Context context) {
            this.context = context;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEquals = false;
            if (o instanceof ImageSource) {
                String rightTagUrl = ((ImageSource) o).getImageUrl();
                if (rightTagUrl != null) {
                    isEquals = rightTagUrl.equals(getImageUrl());
                }
                else {
                    isEquals = (getImageUrl() == null);
                }
            }
            return isEquals;
        }

        public Context getContext() {
            return context;
        }

        public abstract String getImageUrl();
    }

    public static class ResourceImage extends ImageSource {

        public final int resourceId;
        public final int tintResId;

        public ResourceImage(Context context, int resourceId) {
            this(context, resourceId, 0);
        }

        public ResourceImage(Context context, int resourceId, int tintResId) {
            super(context);
            this.resourceId = resourceId;
            this.tintResId = tintResId;
        }

        @Override
        public boolean equals(Object o) {
            // Two resource images are equal only when both the resource id and the tint id match,
            // without building URLs. Against any other source type the comparison falls back to
            // URL equality.
            return ((o instanceof ResourceImage) ? (this.resourceId == ((ResourceImage)o).resourceId
                    && this.tintResId == ((ResourceImage)o).tintResId) : super.equals(o));
        }

        public int getTintResId() {
            return tintResId;
        }

        @Override
        public String getImageUrl() {
            // A zero resource id yields null, which makes loadResourceImage do nothing. Otherwise
            // the URI is built from the package name and the resource's entry name.
            return (resourceId != 0) ? com.welvelia.android.imageloader.AbstractImageLoader.buildResUri(context
                    .getPackageName(), context.getResources()
                    .getResourceEntryName(resourceId)) : null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            return sb.toString();
        }
    }

    public static class ImageInfoSource extends ImageSource {

        private String imageUrl;

        public ImageInfoSource(Context context, SFRImageInfo imageInfo) {
            super(context);
            // A null image info leaves the URL null; otherwise the URL is whatever getUri returns.
            imageUrl = (imageInfo != null) ? imageInfo.getUri() : null;
        }

        @Override
        public String getImageUrl() {
            return imageUrl;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            return sb.toString();
        }
    }

    public static void loadResourceImage(ResourceImage request, ImageCallback callback)
            throws ServiceException {
        // A null request or a null URL returns without ever calling the callback.
        if (request != null) {
            Context context = request.getContext();

            Resources res = context.getResources();

            if (request.getImageUrl() != null) {
                // Use default loader
                ImageRequest imageRequest = com.welvelia.android.common.ImageLoader.getInstance(context).loadPath(request.getImageUrl());
                // A non-zero tint id is resolved as a color resource and passed to the request as
                // its fallback.
                if (request.getTintResId() != 0) {
                    imageRequest.fallback(res.getColor(request.getTintResId()));
                }

                imageRequest.fit().intoCallback(callback);
            }
        }
    }

    public static void loadImage(ImageSource request, ImageCallback callback) throws ServiceException {
        // Resource images take the resource path; a null request falls through both branches and
        // does nothing.
        if (request instanceof ResourceImage) {
            loadResourceImage((ResourceImage)request, callback);
        }
        else if (request != null) {
            Context context = request.getContext();
            Resources res = context.getResources();

            // Sizing uses the window metrics; for example, a 1920x1080 window gives a resize to
            // fit 240x135, and integer division drops any remainder.
            DisplayMetrics displayMetrics = DisplayMetricsUtil.getWindowMetrics(context);

            // Get an instance of our application specific ImageLoader
            com.welvelia.android.common.ImageLoader imageLoader = com.welvelia.android.common.ImageLoader.getInstance(context);

            // Load at an eighth of the window size
            ImageRequest imageRequest = imageLoader.loadPath(request.getImageUrl())
                    .resizeFit(displayMetrics.widthPixels / 8, displayMetrics.heightPixels / 8)
                    .centerCrop()
                    .blur(20)
                    .fallback(res.getColor(R.color.tv_color_background_dark_filter))
                    .error(res.getColor(R.color.tv_color_background_light_filter))
                    .fit();

            imageRequest.intoCallback(callback);
        }
    }

    public static void applyBackground(Activity activity, Bitmap bitmap) {
        applyBackgroundWithTag(activity, bitmap, null);
    }

    public static void applyBackgroundWithTag(Activity activity, Bitmap bitmap, String tag) {
        // A bitmap that is null, or an activity that is not an AppCompatActivity, is ignored
        // without notice; the tag is passed on to WindowBackgroundManager together with the
        // bitmap.
        if (activity instanceof AppCompatActivity && bitmap != null) {
            android.support.design.widget.WindowBackgroundManager.of((AppCompatActivity) activity).setBackground(bitmap, tag);
        }
    }
}
