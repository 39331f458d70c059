package com.welvelia.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.service.ServiceException;

/**
 * Entry point of the image pipeline: builds requests and hands them, with their options, to the
 * dispatcher that loads them (ImageLoader2, through Glide).
 */
public class ImageLoader {

    /** Blur radius used when blur() is asked without a radius. */
    private static final int DEFAULT_BLUR_RADIUS = 20;

    private static ImageLoader instance;

    /**
     * Receives the loaded bitmap, the placeholder or the error; the tag holds the pending load so
     * that it can be cancelled.
     */
    public interface ImageCallback {

        void onBitmapLoaded(Bitmap bitmap, LoadSource loadSource);

        void onLoadFailed(Drawable errorDrawable);

        void onPrepareLoad(Drawable placeHolderDrawable);

        void setTag(Object tag);

        Object getTag();
    }

    /**
     * Told whether a load into an ImageView succeeded.
     */
    public interface LoadListener {

        void onSuccess();

        void onError();
    }

    /**
     * Loads the requests. A request is an opaque object made by the load methods; the apply
     * methods add its options, and applyInto / applyCallback start it.
     */
    public abstract static class RequestDispatcher {

        public abstract Object loadResource(int resId);

        public abstract Object loadUri(Uri uri);

        public abstract Object loadUriWithFlag(Uri uri, boolean allowDiskCaching);

        /** Centre crop. */
        public abstract void applyRequest(Object req);

        public abstract void applyPlaceholder(Object req, int resId);

        /** Draws a resource over the image, moved down by offset. */
        public abstract void applyResize(Object req, int resId, int offset);

        public abstract void applyRotate(Object req, int red, int green, int blue);

        /** Blurs the bounds (the whole image when null) with the given radius. */
        public abstract void applyRotateBounds(Object req, int radius, Rect bounds);

        public abstract void applyTransform(Object req, Bitmap overlay, String key, int offset);

        public abstract void applyInto(Object req, ImageView target, LoadListener listener);

        public abstract void applyCallback(Object req, ImageCallback callback);

        public abstract void applyCallbackFlag(Object req, ImageCallback callback, boolean allowDiskCaching);

        public abstract void applyTag(Object req, String tag, int layoutRes, int edgeX, int edgeY);

        /** Circle crop. */
        public abstract void applyNoFade(Object req);

        public abstract void applyResizeFit(Object req, int width, int height);

        /** Darkens the bounds with the colour. */
        public abstract void applyErrorBounds(Object req, int color, Rect bounds);

        /** Decodes in ARGB_8888. */
        public abstract void applyFit(Object req);

        /** Overlays the bounds with the colour. */
        public abstract void applyFallbackBounds(Object req, int color, Rect bounds);

        /** Cancels the load into the view. */
        public abstract void into(ImageView target);

        /** Cancels the load into the callback. */
        public abstract void fetchWithCallback(ImageCallback callback);

        public abstract void cancelAll();
    }

    /**
     * One load: each option is handed to the dispatcher at once, in the order it is given.
     */
    public class ImageRequest {

        private final Object request;

        private final boolean allowDiskCaching;

        private boolean blurPending = false;

        ImageRequest(Object request, boolean allowDiskCaching) {
            this.request = request;
            this.allowDiskCaching = allowDiskCaching;
        }

        public ImageRequest centerCrop() {
            applyPendingBlur();
            dispatcher.applyRequest(request);
            return this;
        }

        public ImageRequest placeholder(int resId) {
            dispatcher.applyPlaceholder(request, resId);
            return this;
        }

        /** Draws the resource over the image, moved down by offset. */
        public ImageRequest resize(int resId, int offset) {
            applyPendingBlur();
            dispatcher.applyResize(request, resId, offset);
            return this;
        }

        public ImageRequest resizeFit(int width, int height) {
            dispatcher.applyResizeFit(request, width, height);
            return this;
        }

        public ImageRequest fit() {
            dispatcher.applyFit(request);
            return this;
        }

        public ImageRequest blur(int radius) {
            blurPending = false;
            dispatcher.applyRotateBounds(request, radius, null);
            return this;
        }

        /** Blurs with the radius given next by blurRadius, else with the default radius. */
        public ImageRequest blur() {
            blurPending = true;
            return this;
        }

        public ImageRequest blurRadius(int radius) {
            return blur(radius);
        }

        /** Draws the colour over the image. */
        public ImageRequest overlayColor(int color) {
            return fallback(color);
        }

        public ImageRequest fallback(int color) {
            applyPendingBlur();
            dispatcher.applyFallbackBounds(request, color, null);
            return this;
        }

        public ImageRequest error(int color) {
            applyPendingBlur();
            dispatcher.applyErrorBounds(request, color, null);
            return this;
        }

        public ImageRequest transform(Bitmap overlay, String key, int offset) {
            applyPendingBlur();
            dispatcher.applyTransform(request, overlay, key, offset);
            return this;
        }

        public ImageRequest addTag(String text, int layoutRes, int edgeX, int edgeY) {
            applyPendingBlur();
            dispatcher.applyTag(request, text, layoutRes, edgeX, edgeY);
            return this;
        }

        public void into(ImageView target) {
            into(target, null);
        }

        public void into(ImageView target, LoadListener listener) {
            applyPendingBlur();
            dispatcher.applyInto(request, target, listener);
        }

        public void intoCallback(ImageCallback callback) {
            intoCallback(callback, allowDiskCaching);
        }

        public void intoCallback(ImageCallback callback, boolean allowDiskCaching) {
            applyPendingBlur();
            dispatcher.applyCallbackFlag(request, callback, allowDiskCaching);
        }

        private void applyPendingBlur() {
            if (blurPending) {
                blur(DEFAULT_BLUR_RADIUS);
            }
        }
    }

    private final RequestDispatcher dispatcher;

    protected ImageLoader(RequestDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(new ImageLoader2(context.getApplicationContext()));
        }
        return instance;
    }

    public ImageRequest loadInfo(SFRImageInfo info) throws ServiceException {
        return loadInfoWithCachePolicy(info, true);
    }

    /**
     * Local images are not kept in the disk cache.
     */
    public ImageRequest loadLocalInfo(SFRImageInfo info) throws ServiceException {
        return loadInfoWithCachePolicy(info, false);
    }

    /**
     * @throws ServiceException noImage when the info has no URI
     */
    public ImageRequest loadInfoWithCachePolicy(SFRImageInfo info, boolean allowDiskCaching) throws ServiceException {
        if ((info == null) || TextUtils.isEmpty(info.getUri())) {
            throw new ServiceException(ServiceException.noImage);
        }
        return load(info.getUri(), allowDiskCaching);
    }

    public ImageRequest loadPath(SFRImageInfo info) throws ServiceException {
        return loadInfo(info);
    }

    public ImageRequest loadPath(String path) {
        return load(path, true);
    }

    public ImageRequest loadLocalPath(String path) {
        return load(path, false);
    }

    public ImageRequest loadResource(int resId) {
        return new ImageRequest(dispatcher.loadResource(resId), true);
    }

    private ImageRequest load(String path, boolean allowDiskCaching) {
        final Uri uri = (path != null) ? Uri.parse(path) : null;
        return new ImageRequest(allowDiskCaching ? dispatcher.loadUri(uri) : dispatcher.loadUriWithFlag(uri, false), allowDiskCaching);
    }

    /** Cancels the load into the view. */
    public void into(ImageView target) {
        dispatcher.into(target);
    }

    /** Cancels the load into the callback. */
    public void intoCallback(ImageCallback callback) {
        dispatcher.fetchWithCallback(callback);
    }

    /** Drops every pending load. */
    public void clearMemory() {
        dispatcher.cancelAll();
    }
}
