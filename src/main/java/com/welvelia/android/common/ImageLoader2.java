/*
 * Builds and runs Glide image loads behind the ImageLoader.RequestDispatcher interface. A load
 * starts from loadUri or loadResource, which wrap a Glide request in an ImageRequest. Setter and
 * add methods then record the size, crop flags and bitmap transformations on that ImageRequest.
 * Finally, display or intoTarget applies the stored options and starts the load into an ImageView
 * or a callback target. The generic apply* overrides take the request as Object and cast it back
 * to ImageRequest before forwarding. Crops are inserted ahead of the other transformations only
 * when the load starts, so options can be set in any order before that.
 */
package com.welvelia.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.welvelia.android.common.util.BitmapEffects;

import java.util.ArrayList;
import com.welvelia.android.imageloader.api.LoadSource;

/**
 * Pivot class for image loading pipeline, based on glide implementation.
 */
public class ImageLoader2 extends ImageLoader.RequestDispatcher {

    /** Logger */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ImageLoader2.class);

    /**
     * Mutable holder for one load: the Glide request plus options that are applied only when
     * display or intoTarget runs.
     */
    public final class ImageRequest {

        /**
         * Raw Glide builder created by loadUri or loadResource; every other method assumes it is
         * already set.
         */
        private com.bumptech.glide.DrawableTypeRequest glideRequest;
        /**
         * Custom transformations in the order they were added; a crop is prepended to them later.
         */
        private ArrayList<com.bumptech.glide.load.resource.bitmap.BitmapTransformation> transformations = new ArrayList<>();
        /**
         * Width and height of -1 mean unset; an override size is applied only when both are
         * positive, so 300x0 keeps the natural size.
         */
        private int width = -1;
        private int height = -1;
        /**
         * Read only by intoTarget, which then switches decoding to ARGB_8888.
         */
        private boolean preferArgb = false;
        /**
         * When both crop flags are set, center crop wins and circle crop is ignored.
         */
        private boolean centerCrop = false;
        private boolean circleCrop = false;

        /**
         * Returns null rather than an empty array so callers can skip the transform call
         * altogether.
         */
        public com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] toArray() {
            // Map to array
            return (transformations.size() > 0)
                    ? transformations.toArray(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[transformations.size()])
                    : null;
        }

    }

    /**
     * Obtained through Glide.with for the constructor's context, so loads follow that context's
     * lifecycle.
     */
    final RequestManager requestManager;

    final Context context;

    /**
     * Shared by all transformations created by the add methods.
     */
    final BitmapEffects transformer = new BitmapEffects(false);

    public ImageLoader2(Context context) {
        requestManager = Glide.with(context);
        // Registers a no-op default-options hook, so nothing extra is applied to requests made
        // through requestManager.
        requestManager.setDefaultOptions(new RequestManager.DefaultOptions() {
            @Override
            public <T> void apply(com.bumptech.glide.GenericRequestBuilder<T, ?, ?, ?> request) {
                // Nothing to do
            }
        });
        this.context = context;
    }

    public ImageRequest loadUriWithDiskCache(Uri uri) {
        return loadUri(uri, true);
    }

    public ImageRequest loadUri(Uri uri, boolean allowDiskCaching) {
        ImageRequest r = new ImageRequest();
        r.glideRequest = requestManager.load(uri);
        // ALL caches both the source data and the transformed result on disk; NONE skips disk
        // caching for this request.
        r.glideRequest.diskCacheStrategy(allowDiskCaching ? com.bumptech.glide.load.engine.DiskCacheStrategy.ALL : com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
        return r;
    }

    public ImageRequest loadResourceWithDiskCache(int resId) {
        return loadResource(resId, true);
    }

    public ImageRequest loadResource(int resId, boolean allowDiskCaching) {
        ImageRequest r = new ImageRequest();
        // Boxing the id routes it through Glide's Integer model, which treats the value as an
        // Android resource id.
        r.glideRequest = requestManager.load(Integer.valueOf(resId));
        r.glideRequest.diskCacheStrategy(allowDiskCaching ? com.bumptech.glide.load.engine.DiskCacheStrategy.ALL : com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
        return r;
    }

    public void display(final ImageRequest r, ImageView targetView,
                        final com.welvelia.android.common.ImageLoader.LoadListener listener) {
        // Use requested size
        if ( (r.width > 0) && (r.height > 0) ) {
            r.glideRequest.override(r.width, r.height);
        }
        // If requested, add centering transformation, at the beginning of the sequence
        if (r.centerCrop) {
            // Inserted at index 0 so the crop runs before color and overlay transforms, which then
            // work on the cropped bitmap.
            r.transformations.add(0, new com.bumptech.glide.load.resource.bitmap.CenterCrop(Glide.get(context).getBitmapPool()));
        }
        // If requested, add a 'circle crop' transformation, which will be added only if no 'center crop' is defined before.
        else if (r.circleCrop) {
            r.transformations.add(0, new com.bumptech.glide.load.resource.bitmap.CircleCrop(Glide.get(context).getBitmapPool()));
        }
        // Setup listener
        if (listener != null) {
            // Both callbacks return false, so Glide still sets the image or error drawable on the
            // view after the listener is told.
            r.glideRequest.listener(new com.bumptech.glide.request.RequestListener() {
                @Override
                public boolean onException(Exception e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                    listener.onError();
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                    listener.onSuccess();
                    return false;
                }
            });
        }
        // Add transformations
        com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] t = r.toArray();
        if (t != null) {
            // Transformations run in array order, e.g. CenterCrop first, then the added ones in
            // call order.
            r.glideRequest.transform(t);
        }
        r.glideRequest.into(targetView);
    }

    public void intoTarget(final ImageRequest r, final ImageLoader.ImageCallback callback) {
        intoTarget(r, callback, true);
    }

    public void intoTarget(final ImageRequest r, final ImageLoader.ImageCallback callback,
                           boolean allowDiskCaching) {
        // Switches to bitmap decoding so the target receives a Bitmap rather than a Drawable.
        com.bumptech.glide.BitmapTypeRequest builder = r.glideRequest.asBitmap();
        if (r.preferArgb) {
            builder.format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
        }
        // This flag replaces the disk strategy chosen by loadUri or loadResource for the bitmap
        // request.
        builder.diskCacheStrategy(allowDiskCaching ? com.bumptech.glide.load.engine.DiskCacheStrategy.ALL : com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
        CallbackTarget targetHolder;
        if ( (r.width > 0) && (r.height > 0) ) {
            r.glideRequest.override(r.width, r.height);
            targetHolder = new CallbackTarget(callback, r.width, r.height);
        } else {
            // Without both dimensions positive, the target asks Glide for the image at its
            // original size.
            targetHolder = new CallbackTarget(callback);
        }
        // If requested, add centering transformation, at the beginning of the sequence
        if (r.centerCrop) {
            r.transformations.add(0, new com.bumptech.glide.load.resource.bitmap.CenterCrop(Glide.get(context).getBitmapPool()));
        }
        // If requested, add a 'circle crop' transformation, which will be added only if no 'center crop' is defined before.
        else if (r.circleCrop) {
            r.transformations.add(0, new com.bumptech.glide.load.resource.bitmap.CircleCrop(Glide.get(context).getBitmapPool()));
        }
        // Let client reference targetHolder
        callback.setTag(targetHolder);
        // Add transformations
        com.bumptech.glide.load.resource.bitmap.BitmapTransformation[] t = r.toArray();
        if (t != null) {
            builder.transform(t);
        }
        // Starts the load; fetchWithCallback later reads this CallbackTarget back from the
        // callback tag set above to clear it.
        builder.into(targetHolder);
    }

    /**
     * Only records the size; it takes effect when display or intoTarget runs.
     */
    public void setSize(final ImageRequest r, int width, int height) {
        r.width = width;
        r.height = height;
    }

    public void addRgbTransform(final ImageRequest r, final int red, final int green, final int blue) {
        // Each add method appends one transformation, so they run in call order after any crop.
        r.transformations.add(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation(context) {
            @Override
            protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap bmp, int toWidth, int toHeight) {
                // Works on the incoming bitmap at its current size; unlike the overlay transforms
                // it does not resize first.
                return transformer.applyRgb(bmp, red, green, blue);
            }

            @Override
            public String getId() {
                // Glide uses getId in the cache key, so every parameter goes into it: red 10,
                // green 20, blue 30 end the id with 10.20.30.
                return String.format("sfrilpismre%s.%s.%s", red, green, blue);
            }
        });
    }

    public void setPreferArgb(ImageRequest r) {
        r.preferArgb = true;
    }

    public void setCenterCrop(ImageRequest r) {
        r.centerCrop = true;
    }

    public void setCircleCrop(ImageRequest r) {
        r.circleCrop = true;
    }

    public void addRegionTransform(ImageRequest r, final int radius, final Rect bounds) {
        r.transformations.add(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation(context) {
            @Override
            protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap bmp, int toWidth, int toHeight) {
                return transformer.applyRegion(context, bmp, radius, bounds);
            }

            @Override
            public String getId() {
                // String.valueOf yields the text null for missing bounds, so a null rect still
                // gives a stable id.
                return "sfrilpibl" + radius + "ab" + String.valueOf(bounds);
            }
        });
    }

    public void addDarkenTransform(ImageRequest r, final int color, final Rect bounds) {
        r.transformations.add(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation(context) {
            @Override
            protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap bmp, int toWidth, int toHeight) {
                // Brings the bitmap to the target size and makes it mutable before drawing on it.
                bmp = resizeBitmap(pool, bmp, toWidth, toHeight);
                return transformer.applyColor(bmp, color, PorterDuff.Mode.DARKEN, bounds);
            }

            @Override
            public String getId() {
                // The color is written as a signed decimal int, so a color with the top alpha bit
                // set appears as a negative number.
                return "sfrilpidaov" + Integer.toString(color) + "ab" + String.valueOf(bounds);
            }
        });
    }

    public void addOverlayTransform(ImageRequest r, final int color, final Rect bounds) {
        r.transformations.add(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation(context) {
            @Override
            protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap bmp, int toWidth, int toHeight) {
                bmp = resizeBitmap(pool, bmp, toWidth, toHeight);
                return transformer.applyColor(bmp, color, PorterDuff.Mode.OVERLAY, bounds);
            }

            @Override
            public String getId() {
                return "sfrilpicoov" + Integer.toString(color) + "ab" + String.valueOf(bounds);
            }
        });
    }

    public void addBitmapOverlay(ImageRequest r, final Bitmap overlay, final String key, final int offset) {
        r.transformations.add(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation(context) {
            @Override
            protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap bmp, int toWidth, int toHeight) {
                bmp = resizeBitmap(pool, bmp, toWidth, toHeight);
                return transformer.drawBitmapOverlay(bmp, overlay, 0, offset);
            }

            @Override
            public String getId() {
                // Only key enters the id; a null key contributes an empty string.
                return "sfrilpibiov" + (key != null ? key.hashCode() : "");
            }
        });
    }

    public void addTintOverlay(ImageRequest r, final String tag, final int bgColor,
                               final int edgeX, final int edgeY) {
        r.transformations.add(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation(context) {
            @Override
            protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap bmp, int toWidth, int toHeight) {
                bmp = resizeBitmap(pool, bmp, toWidth, toHeight);
                return transformer.drawTextOverlay(context, bmp, tag, bgColor, edgeX, edgeY);
            }

            @Override
            public String getId() {
                // With a null tag the edges are concatenated as text, e.g. edgeX 3 and edgeY 12
                // give the suffix 312.
                return "sfrilpiteov" + (tag != null ? tag.hashCode() : "" + edgeX + edgeY);
            }
        });
    }

    public void addResourceOverlay(ImageRequest r, final int resId, final int offset) {
        r.transformations.add(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation(context) {
            @Override
            protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap bmp, int toWidth, int toHeight) {
                bmp = resizeBitmap(pool, bmp, toWidth, toHeight);
                // The overlay resource is decoded again on every run of this transformation.
                return transformer.drawBitmapOverlay(bmp,
                        BitmapFactory.decodeResource(context.getResources(), resId), 0, offset);
            }

            @Override
            public String getId() {
                return "sfrilpireov" + Integer.toString(resId) + "of" + Integer.toString(offset);
            }
        });
    }

    public void setPlaceholder(ImageRequest r, int resId) {
        // Set directly on the Glide request, so it applies to both display and intoTarget.
        r.glideRequest.placeholder(resId);
    }

    @Override
    public void into(ImageView target) {
        // Glide.clear cancels any load pending for the view and releases its resources.
        Glide.clear(target);
    }

    @Override
    public void fetchWithCallback(ImageLoader.ImageCallback callback) {
        if (callback != null && callback.getTag() != null) {
            // The tag holds the CallbackTarget stored by intoTarget; a tag of any other type would
            // fail this cast.
            Glide.clear((CallbackTarget) callback.getTag());
        }
    }

    @Override
    public void cancelAll() {
        // Empties Glide's memory cache and bitmap pool, which Glide requires on the main thread;
        // running requests are not cancelled here.
        Glide.get(context).clearMemory();
    }

    /**
     * Adapts Glide target events to ImageLoader.ImageCallback; with a null callback every event
     * becomes a no-op.
     */
    private static class CallbackTarget extends com.bumptech.glide.request.target.SimpleTarget<Bitmap> {

        /** Logger */
        private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(CallbackTarget.class);

        private final ImageLoader.ImageCallback callback;

        public CallbackTarget(ImageLoader.ImageCallback callback) {
            super();
            this.callback = callback;
        }

        public CallbackTarget(ImageLoader.ImageCallback callback, int width, int height) {
            // Glide loads at exactly this width and height instead of measuring anything.
            super(width, height);
            this.callback = callback;
        }

        @Override
        public void onLoadStarted(Drawable drawable) {
            // Forwards the placeholder drawable, which is null when none was set.
            if (callback != null) {
                callback.onPrepareLoad(drawable);
            }
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onLoadCleared(Drawable errorDrawable) {
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            if (callback != null) {
                // Only the error drawable is passed on; the exception itself is dropped.
                callback.onLoadFailed(errorDrawable);
            }
        }

        /**
         * Always reported as LoadSource.NETWORK, whatever the actual source of the bitmap.
         */
        @Override
        public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
            if (callback != null) {
                callback.onBitmapLoaded(bitmap, LoadSource.NETWORK);
            }
        }
    }

    @Override
    public Object loadResource(int resId) {
        // Requests from these overrides always use disk caching; the apply* overrides accept them
        // back as Object and cast them to ImageRequest.
        return loadResourceWithDiskCache(resId);
    }

    @Override
    public Object loadUri(Uri uri) {
        return loadUriWithDiskCache(uri);
    }

    @Override
    public Object loadUriWithFlag(Uri uri, boolean c) {
        // c is passed through as allowDiskCaching.
        return loadUri(uri, c);
    }

    @Override
    public void applyRequest(Object req) {
        setCenterCrop((ImageRequest)req);
    }

    @Override
    public void applyPlaceholder(Object req, int id) {
        setPlaceholder((ImageRequest)req, id);
    }

    @Override
    public void applyResize(Object req, int size, int flags) {
        // size is forwarded as the overlay resource id and flags as its offset.
        addResourceOverlay((ImageRequest)req, size, flags);
    }

    @Override
    public void applyRotate(Object req, int degrees, int color, int alpha) {
        // degrees, color and alpha become the red, green and blue arguments.
        addRgbTransform((ImageRequest)req, degrees, color, alpha);
    }

    @Override
    public void applyRotateBounds(Object req, int degrees, Rect bounds) {
        // degrees is forwarded as the radius.
        addRegionTransform((ImageRequest)req, degrees, bounds);
    }

    @Override
    public void applyTransform(Object req, Bitmap transformer, String xInfo, int yPos) {
        // xInfo becomes the cache key and yPos the offset.
        addBitmapOverlay((ImageRequest)req, transformer, xInfo, yPos);
    }

    @Override
    public void applyInto(Object req, ImageView target, ImageLoader.LoadListener listener) {
        display((ImageRequest)req, target, listener);
    }

    @Override
    public void applyCallback(Object req, ImageLoader.ImageCallback callback) {
        intoTarget((ImageRequest)req, callback);
    }

    @Override
    public void applyCallbackFlag(Object req, ImageLoader.ImageCallback callback, boolean c) {
        intoTarget((ImageRequest)req, callback, c);
    }

    @Override
    public void applyTag(Object req, String tag, int color, int bgColor, int size) {
        // color becomes bgColor, bgColor becomes edgeX and size becomes edgeY.
        addTintOverlay((ImageRequest) req, tag, color, bgColor, size);
    }

    @Override
    public void applyNoFade(Object req) {
        // Takes effect only when center crop is not also set.
        setCircleCrop((ImageRequest)req);
    }

    @Override
    public void applyResizeFit(Object req, int img, int eq) {
        // img is the width and eq the height; both must be positive to take effect.
        setSize((ImageRequest)req, img, eq);
    }

    @Override
    public void applyErrorBounds(Object req, int error, Rect box) {
        // error is used as the darken color.
        addDarkenTransform((ImageRequest)req, error, box);
    }

    @Override
    public void applyFit(Object req) {
        // Has effect only in intoTarget, since display never reads the flag.
        setPreferArgb((ImageRequest)req);
    }

    @Override
    public void applyFallbackBounds(Object req, int vertical, Rect horizontal) {
        // vertical is the overlay color and horizontal the bounds.
        addOverlayTransform((ImageRequest)req, vertical, horizontal);
    }

    // Returns a mutable ARGB_8888 copy of the given size, or the source itself when it already fits
    private static Bitmap resizeBitmap(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap source, int width, int height) {
        Bitmap out = source;
        // A null source is returned as null; a mutable source already at 100x100 for a 100x100
        // target comes back unchanged.
        if (source != null && (source.getWidth() != width || source.getHeight() != height || !source.isMutable())) {
            // Reuses a pooled bitmap when one is available and allocates a fresh one when the pool
            // returns null.
            out = pool.get(width, height, Bitmap.Config.ARGB_8888);
            if (out == null) {
                out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(out);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            p.setDither(true);
            // A null source rect draws the whole source into the full output, so a 200x100 source
            // drawn at 100x100 is stretched without keeping its aspect ratio.
            canvas.drawBitmap(source, null, new Rect(0, 0, width, height), p);
        }
        return out;
    }

}
