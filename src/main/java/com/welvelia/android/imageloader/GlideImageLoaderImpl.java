/*
 * Implements ImageLoaderImplBase on Glide. load and loadResource wrap a Glide request in a
 * GlideRequestBuilder, which records size, crop, format and cache choices and applies them only in
 * a terminal call. into loads straight into an ImageView. intoTarget delivers through a
 * CallbackTarget. loadAsync blocks on a FutureTarget. Both ImageTarget paths store the Glide
 * handle in the target's tag, which cancel(ImageTarget) reads back. invalidate does nothing.
 */
package com.welvelia.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.RequestManager;

import com.welvelia.android.imageloader.api.ImageRequest;
import com.welvelia.android.imageloader.api.ImageTarget;
import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.imageloader.impl.ImageLoaderConfig;

import java.util.ArrayList;

/**
 * ImageLoader implementation using Glide library
 */
public class GlideImageLoaderImpl extends ImageLoaderImplBase<GlideImageLoaderImpl.GlideRequestBuilder> {

    private final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(GlideImageLoaderImpl.class);

    /**
     * An inner class so it can reach the outer context for the bitmap pool. Every terminal call
     * prepends a crop to the shared transformations list, so a second terminal call on the same
     * builder adds another crop.
     */
    public final class GlideRequestBuilder implements ImageRequest<GlideRequestBuilder> {

        private com.bumptech.glide.DrawableTypeRequest glideRequest;

        private ArrayList<com.bumptech.glide.load.resource.bitmap.BitmapTransformation> transformations = new ArrayList<>();

        /**
         * Stays -1 until size or resize runs; an override is applied only when both dimensions are
         * positive.
         */
        private int width = -1;

        private int height = -1;

        private boolean preferArgb = false;

        private boolean centerCrop = false;

        private boolean circleCrop = false;

        /**
         * Copied onto the bitmap request in intoTarget and loadAsync. into relies instead on the
         * strategy already set on glideRequest.
         */
        private com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy = com.bumptech.glide.load.engine.DiskCacheStrategy.ALL;

        @Override
        public void into(final ImageView imageView) {
            if (width > 0 && height > 0) {
                glideRequest.override(width, height);
            }
            // Inserted at index 0 so the crop runs before any other transformation. centerCrop
            // wins when both crop flags are set.
            if (centerCrop) {
                transformations.add(0, new com.bumptech.glide.load.resource.bitmap.CenterCrop(
                        Glide.get(context).getBitmapPool()));
            } else if (circleCrop) {
                transformations.add(0, new CircleCrop(Glide.get(context).getBitmapPool()));
            }
            final com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] transformationArray = toTransformations();
            if (transformationArray != null) {
                glideRequest.transform(transformationArray);
            }

            glideRequest.into(imageView);
        }

        @Override
        public void intoTarget(final ImageTarget target) {
            // Format and disk strategy go on the bitmap request because that is the request
            // actually loaded.
            com.bumptech.glide.BitmapTypeRequest bitmapRequest = glideRequest.asBitmap();

            if (preferArgb) {
                bitmapRequest.format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
            }
            bitmapRequest.diskCacheStrategy(diskCacheStrategy);

            CallbackTarget callbackTarget;
            // A sized CallbackTarget makes Glide deliver that size. The one-argument constructor
            // uses SimpleTarget's default size.
            if (width > 0 && height > 0) {
                glideRequest.override(width, height);
                callbackTarget = new CallbackTarget(target, width, height);
            } else {
                callbackTarget = new CallbackTarget(target);
            }

            if (centerCrop) {
                transformations.add(0, new com.bumptech.glide.load.resource.bitmap.CenterCrop(
                        Glide.get(context).getBitmapPool()));
            } else if (circleCrop) {
                transformations.add(0, new CircleCrop(Glide.get(context).getBitmapPool()));
            }

            // The tag is set before the load starts, so cancel can reach an in-flight request.
            target.setTargetTag(callbackTarget);
            final com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] transformationArray = toTransformations();
            if (transformationArray != null) {
                bitmapRequest.transform(transformationArray);
            }
            bitmapRequest.into(callbackTarget);
        }

        @Override
        public void loadAsync(final ImageTarget target) {
            // Blocks the calling thread on asyncTarget.get until the bitmap is ready. The result
            // is always reported as NETWORK, and any exception, including interruption, turns into
            // onPlaceholder(null).
            com.bumptech.glide.BitmapTypeRequest bitmapRequest = glideRequest.asBitmap();

            if (preferArgb) {
                bitmapRequest.format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
            }
            bitmapRequest.diskCacheStrategy(diskCacheStrategy);

            CallbackTarget callbackTarget;
            if (width > 0 && height > 0) {
                bitmapRequest.override(width, height);
                callbackTarget = new CallbackTarget(target, width, height);
            } else {
                callbackTarget = new CallbackTarget(target);
            }

            if (centerCrop) {
                transformations.add(0, new com.bumptech.glide.load.resource.bitmap.CenterCrop(
                        Glide.get(context).getBitmapPool()));
            } else if (circleCrop) {
                transformations.add(0, new CircleCrop(Glide.get(context).getBitmapPool()));
            }

            target.setTargetTag(callbackTarget);
            final com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] transformationArray = toTransformations();
            if (transformationArray != null) {
                bitmapRequest.transform(transformationArray);
            }
            // Original size on both sides, unless a size was set above
            final com.bumptech.glide.request.FutureTarget asyncTarget = bitmapRequest.into(Integer.MIN_VALUE,
                    Integer.MIN_VALUE);
            // Replaces the CallbackTarget tag set above, so cancel(ImageTarget) takes the
            // FutureTarget cancel(true) branch for this load.
            target.setTargetTag(asyncTarget);
            try {
                target.onResourceReady((Bitmap) asyncTarget.get(), LoadSource.NETWORK);
            } catch (Exception e) {
                target.onPlaceholder(null);
            }
        }

        @Override
        public GlideRequestBuilder placeholder(final int placeholderResId) {
            return setPlaceholder(placeholderResId);
        }

        @Override
        public GlideRequestBuilder resize(final int width, final int height) {
            return size(width, height);
        }

        @Override
        public GlideRequestBuilder disableFade() {
            glideRequest.dontAnimate();
            return this;
        }

        /**
         * Turns off only the disk cache; skipCache below also skips the memory cache.
         */
        @Override
        public GlideRequestBuilder memoryOnly() {
            diskCacheStrategy = com.bumptech.glide.load.engine.DiskCacheStrategy.NONE;
            glideRequest.diskCacheStrategy(diskCacheStrategy);
            return this;
        }

        @Override
        public GlideRequestBuilder skipCache() {
            diskCacheStrategy = com.bumptech.glide.load.engine.DiskCacheStrategy.NONE;
            glideRequest.skipMemoryCache(true);
            glideRequest.diskCacheStrategy(diskCacheStrategy);
            return this;
        }

        public GlideRequestBuilder size(final int width, final int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Set preferred Bitmap Config ARGB8888.
         *
         * @return the current builder.
         */
        public GlideRequestBuilder preferArgb8888() {
            this.preferArgb = true;
            return this;
        }

        public GlideRequestBuilder centerCrop() {
            this.centerCrop = true;
            return this;
        }

        public GlideRequestBuilder circleCrop() {
            this.circleCrop = true;
            return this;
        }

        /**
         * Sets a placeholder drawable to be used while the image is being
         * loaded.
         *
         * @param placeholderResId Resource Id
         * @return  The current builder
         */
        public GlideRequestBuilder setPlaceholder(final int placeholderResId) {
            this.glideRequest.placeholder(placeholderResId);
            return this;
        }

        /**
         * Returns null for an empty list, so callers skip transform() entirely.
         */
        public com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] toTransformations() {
            return transformations.size() > 0 ? transformations
                    .toArray(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[transformations.size()]) : null;
        }
    }

    /**
     * Adapts Glide's callbacks to ImageTarget: a ready bitmap goes to onResourceReady as NETWORK,
     * a failure to onPlaceholder with the error drawable, and a load start to onError with the
     * start drawable.
     */
    private static class CallbackTarget extends SimpleTarget<Bitmap> {

        private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(CallbackTarget.class);

        private final ImageTarget callback;

        public CallbackTarget(final ImageTarget callback) {
            this.callback = callback;
        }

        public CallbackTarget(final ImageTarget callback, int width, int height) {
            super(width, height);
            this.callback = callback;
        }

        @Override
        public void onLoadFailed(Exception exception, Drawable errorDrawable) {
            callback.onPlaceholder(errorDrawable);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onLoadStarted(Drawable drawable) {
            callback.onError(drawable);
        }

        @Override
        public void onLoadCleared(Drawable drawable) {
        }

        @Override
        public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
            callback.onResourceReady(bitmap, LoadSource.NETWORK);

        }
    }

    private final com.bumptech.glide.RequestManager requestManager;

    private final ImageLoaderConfig cacheOptions = new ImageLoaderConfig(false);

    private final Context context;

    /**
     * Constructor
     *
     * @param context
     *            Android context
     */
    public GlideImageLoaderImpl(final Context context) {
        // Binds requests to the given context's lifecycle. The default-options hook is empty, so
        // it adds no options to new requests.
        this.requestManager = Glide.with(context);
        requestManager.setDefaultOptions(new RequestManager.DefaultOptions() {
            @Override
            public <T> void apply(final com.bumptech.glide.GenericRequestBuilder<T, ?, ?, ?> request) {
            }
        });
        this.context = context;
    }

    @Override
    public void invalidate(final Uri uri) {
    }

    @Override
    public GlideRequestBuilder load(final Uri uri) {
        // Uri can be null
        return buildUriRequest(uri);
    }

    @Override
    public GlideRequestBuilder loadResource(int resourceId) {
        return buildResourceRequest(resourceId);
    }

    /**
     * Accepts a null uri and sets disk caching to ALL, matching the builder's field default.
     */
    public GlideRequestBuilder buildUriRequest(final Uri uri) {
        GlideRequestBuilder builder = new GlideRequestBuilder();
        builder.glideRequest = requestManager.load(uri);

        builder.glideRequest.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);// default cache strategy
        return builder;
    }

    public GlideRequestBuilder buildResourceRequest(final int resourceId) {
        GlideRequestBuilder builder = new GlideRequestBuilder();
        builder.glideRequest = requestManager.load(Integer.valueOf(resourceId));
        builder.glideRequest.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);// default cache strategy
        return builder;
    }

    /**
     * Cancels any pending load for the view and clears what Glide set on it.
     */
    @Override
    public void cancel(ImageView imageView) {
        Glide.clear(imageView);
    }

    @Override
    public void cancel(ImageTarget target) {
        // The tag must hold the CallbackTarget set by intoTarget or the FutureTarget set by loadAsync.
        // Any other tag type fails the cast.
        if (target != null && target.getTargetTag() != null) {
            if (target.getTargetTag() instanceof com.bumptech.glide.request.FutureTarget) {
                ((com.bumptech.glide.request.FutureTarget) target.getTargetTag()).cancel(true);
            } else {
                Glide.clear((CallbackTarget) target.getTargetTag());
            }
        }
    }
}
