package com.welvelia.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.d.d.a.i;
import com.bumptech.glide.g_2;
import com.bumptech.glide.h.b.g;
import com.bumptech.glide.j_2;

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
     * Collects options, then applies them when into, intoTarget or loadAsync starts the request.
     */
    public final class GlideRequestBuilder implements ImageRequest<GlideRequestBuilder> {

        private com.bumptech.glide.d_2 glideRequest;

        private ArrayList<com.bumptech.glide.d.d.a.d_2> transformations = new ArrayList<>();

        /**
         * -1 means unset. Size is applied only when both width and height are positive.
         */
        private int width = -1;

        private int height = -1;

        private boolean preferArgb = false;

        private boolean centerCrop = false;

        private boolean circleCrop = false;

        @Override
        public void into(final ImageView imageView) {
            if (width > 0 && height > 0) {
                glideRequest.a(width, height);
            }
            // Center crop wins over circle crop. Each call inserts the crop again, so reusing a
            // builder stacks crops.
            if (centerCrop) {
                // Inserted at index 0 so the crop runs before other transformations.
                transformations.add(0, new com.bumptech.glide.d.d.a.e_2(
                        g_2.a(context).a()));
            } else if (circleCrop) {
                transformations.add(0, new i(g_2.a(context).a()));
            }
            final com.bumptech.glide.d.d.a.d_2[] transformationArray = toTransformations();
            if (transformationArray != null) {
                glideRequest.a(transformationArray);
            }

            glideRequest.a(imageView);
        }

        @Override
        public void intoTarget(final ImageTarget target) {
            com.bumptech.glide.a_2 bitmapRequest = glideRequest.h();

            if (preferArgb) {
                bitmapRequest.a(com.bumptech.glide.d.a_2.PREFER_ARGB_8888);
            }
            bitmapRequest.a(com.bumptech.glide.d.b.b_2.ALL);

            CallbackTarget callbackTarget;
            // The size goes both to the request and to the target.
            if (width > 0 && height > 0) {
                glideRequest.a(width, height);
                callbackTarget = new CallbackTarget(target, width, height);
            } else {
                callbackTarget = new CallbackTarget(target);
            }

            if (centerCrop) {
                transformations.add(0, new com.bumptech.glide.d.d.a.e_2(
                        g_2.a(context).a()));
            } else if (circleCrop) {
                transformations.add(0, new i(g_2.a(context).a()));
            }

            // The tag is set before the request starts, so cancel(target) can find it.
            target.setTag(callbackTarget);
            final com.bumptech.glide.d.d.a.d_2[] transformationArray = toTransformations();
            if (transformationArray != null) {
                bitmapRequest.a(transformationArray);
            }
            bitmapRequest.a(callbackTarget);
        }

        @Override
        public void loadAsync(final ImageTarget target) {
            com.bumptech.glide.a_2 bitmapRequest = glideRequest.h();

            if (preferArgb) {
                bitmapRequest.a(com.bumptech.glide.d.a_2.PREFER_ARGB_8888);
            }
            bitmapRequest.a(com.bumptech.glide.d.b.b_2.ALL);

            CallbackTarget callbackTarget;
            if (width > 0 && height > 0) {
                glideRequest.a(width, height);
                callbackTarget = new CallbackTarget(target, width, height);
            } else {
                callbackTarget = new CallbackTarget(target);
            }

            if (centerCrop) {
                transformations.add(0, new com.bumptech.glide.d.d.a.e_2(
                        g_2.a(context).a()));
            } else if (circleCrop) {
                transformations.add(0, new i(g_2.a(context).a()));
            }

            target.setTag(callbackTarget);
            final com.bumptech.glide.d.d.a.d_2[] transformationArray = toTransformations();
            if (transformationArray != null) {
                bitmapRequest.a(transformationArray);
            }
            // Original size on both sides
            final com.bumptech.glide.h.a_2 asyncTarget = bitmapRequest.c(Integer.MIN_VALUE,
                    Integer.MIN_VALUE);
            try {
                target.onResourceReady((Bitmap) asyncTarget.get(), LoadSource.NETWORK);
            } catch (Exception e) {
                target.onPlaceholder(null);
            }
        }

        @Override
        public GlideRequestBuilder placeholder(final int placeholderResId) {
            return placeholder2(placeholderResId);
        }

        @Override
        public GlideRequestBuilder resize(final int width, final int height) {
            return size(width, height);
        }

        @Override
        public GlideRequestBuilder disableFade() {
            return circleCrop();
        }

        @Override
        public GlideRequestBuilder memoryOnly() {
            return centerCrop();
        }

        @Override
        public GlideRequestBuilder skipCache() {
            return preferArgb8888();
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
        public GlideRequestBuilder placeholder2(final int placeholderResId) {
            this.glideRequest.a(placeholderResId);
            return this;
        }

        public com.bumptech.glide.d.d.a.d_2[] toTransformations() {
            return transformations.size() > 0 ? transformations
                    .toArray(new com.bumptech.glide.d.d.a.d_2[transformations.size()]) : null;
        }
    }

    /**
     * Forwards load outcomes to an ImageTarget. The load-failure callback goes to onPlaceholder,
     * and the other drawable callback goes to onError.
     */
    private static class CallbackTarget extends g<Bitmap> {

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
        public void a(Exception exception, Drawable errorDrawable) {
            callback.onPlaceholder(errorDrawable);
        }

        @Override
        public void d() {
        }

        @Override
        public void e() {
        }

        @Override
        public void f() {
        }

        @Override
        public void a(Drawable drawable) {
            callback.onError(drawable);
        }

        @Override
        public void b(Drawable drawable) {
        }

        @Override
        public void a(Bitmap bitmap, com.bumptech.glide.h.a.c_2 glideAnimation) {
            callback.onResourceReady(bitmap, LoadSource.NETWORK);

        }
    }

    private final com.bumptech.glide.j_2 requestManager;

    private final ImageLoaderConfig cacheOptions = new ImageLoaderConfig(false);

    private final Context context;

    /**
     * Constructor
     *
     * @param context
     *            Android context
     */
    public GlideImageLoaderImpl(final Context context) {
        this.requestManager = g_2.b(context);
        requestManager.a(new com.bumptech.glide.j_2.a_2() {
            @Override
            public <T> void a(final com.bumptech.glide.e_2<T, ?, ?, ?> request) {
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

    public GlideRequestBuilder buildUriRequest(final Uri uri) {
        GlideRequestBuilder builder = new GlideRequestBuilder();
        // A null uri is passed on to the request manager unchanged.
        builder.glideRequest = requestManager.a(uri);

        builder.glideRequest.a(com.bumptech.glide.d.b.b_2.ALL);// default cache strategy
        return builder;
    }

    public GlideRequestBuilder buildResourceRequest(final int resourceId) {
        GlideRequestBuilder builder = new GlideRequestBuilder();
        builder.glideRequest = requestManager.a(Integer.valueOf(resourceId));
        builder.glideRequest.a(com.bumptech.glide.d.b.b_2.ALL);// default cache strategy
        return builder;
    }

    @Override
    public void cancel(ImageView imageView) {
        g_2.a(imageView);
    }

    @Override
    public void cancel(ImageTarget target) {
        // The tag must hold the CallbackTarget set by intoTarget or loadAsync. Any other tag type
        // fails the cast.
        if (target != null && target.getTag() != null) {
            g_2.a((CallbackTarget) target.getTag());
        }
    }
}
