/*
 * Offers a single image-loading entry point over an ImageLoaderImplBase backend. Each load
 * overload turns its input (a CacheKeyProvider key, a path, a File or a resource ID) into a Uri or
 * resource call. It returns the backend's request builder, which the caller chains and finishes.
 * The loadWithDefaultPlaceholder variants also set a placeholder taken from the
 * PlaceholderColorPicker. invalidate and cancelRequest forward to the same backend, and the static
 * helpers build android.resource URIs.
 */
package com.welvelia.android.imageloader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.welvelia.android.imageloader.api.CacheKeyProvider;
import com.welvelia.android.imageloader.api.ImageRequest;
import com.welvelia.android.imageloader.api.ImageTarget;
import com.welvelia.android.imageloader.api.PlaceholderColorPicker;
import com.welvelia.android.imageloader.impl.ResourcePlaceholderColorPicker;

import java.io.File;

/**
 * API to load images locally / online / cached sources
 *
 */
public class AbstractImageLoader<SFRRequestCreator extends ImageRequest<SFRRequestCreator>> {

    public static final String ANDROID_RES_HOST = "android.resource";

    public static final String ANDROID_RES_URI = ContentResolver.SCHEME_ANDROID_RESOURCE + "://";

    public static final String ANDROID_RES_DRAWABLE_PATH = "/drawable/";

    private final static org.slf4j.Logger LOG_TAG = org.slf4j.LoggerFactory.getLogger(SFRImageLoaderImpl.class);

    protected final Context mContext;

    protected final ImageLoaderImplBase<SFRRequestCreator> mImageLoaderImpl;

    /**
     * Starts as a ResourcePlaceholderColorPicker and can be replaced through the setter. It is
     * dereferenced in loadWithDefaultPlaceholder, so it must not be null when that runs.
     */
    protected PlaceholderColorPicker mPlaceHolderGenerator = null;

    protected AbstractImageLoader(final Context context, final ImageLoaderImplBase<SFRRequestCreator> imageloaderImpl) {
        mContext = context;
        mImageLoaderImpl = imageloaderImpl;
        mPlaceHolderGenerator = new ResourcePlaceholderColorPicker(mContext);
    }

    public void setDefaultPlaceHolderGenerator(final PlaceholderColorPicker placeHolderColorPicker) {
        mPlaceHolderGenerator = placeHolderColorPicker;
    }

    /**
     * Passes the Uri through unchecked, so null reaches the backend, unlike the path and File
     * overloads, which reject null.
     */
    public ImageRequest<SFRRequestCreator> load(final Uri uri) {
        return mImageLoaderImpl.load(uri);
    }

    public ImageRequest<SFRRequestCreator> loadWithDefaultPlaceholder(final Uri uri) {
        // The picker is keyed on the URI path, or on null for a null uri. Its int result goes to
        // placeholder(int) as a resource ID.
        return mImageLoaderImpl.load(uri).placeholder(mPlaceHolderGenerator.pickColor(mContext, uri != null ? uri.getPath() : null));
    }

    /**
     * A null provider or an empty key yields load(null) rather than an exception.
     */
    public ImageRequest<SFRRequestCreator> load(final CacheKeyProvider cacheKeyProvider) {
        Uri uri = null;
        if (cacheKeyProvider != null) {
            final String key = cacheKeyProvider.getKey();
            uri = TextUtils.isEmpty(key) ? null : Uri.parse(key);
        }
        return load(uri);
    }

    public ImageRequest<SFRRequestCreator> loadWithDefaultPlaceholder(final CacheKeyProvider cacheKeyProvider) {
        Uri uri = null;
        if (cacheKeyProvider != null) {
            final String key = cacheKeyProvider.getKey();
            uri = TextUtils.isEmpty(key) ? null : Uri.parse(key);
        }
        return loadWithDefaultPlaceholder(uri);
    }

    /**
     * Rejects null and whitespace-only paths, e.g. "  " throws before Uri.parse is reached.
     */
    public ImageRequest<SFRRequestCreator> load(final String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path must not be null.");
        }
        if (path.trim().length() == 0) {
            throw new IllegalArgumentException("Path must not be empty.");
        }
        return load(Uri.parse(path));
    }

    public ImageRequest<SFRRequestCreator> loadWithDefaultPlaceholder(final String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path must not be null.");
        }
        if (path.trim().length() == 0) {
            throw new IllegalArgumentException("Path must not be empty.");
        }
        return loadWithDefaultPlaceholder(Uri.parse(path));
    }

    public ImageRequest<SFRRequestCreator> load(final File file) {
        if (file == null) {
            throw new IllegalArgumentException("File must not be null.");
        }
        return load(Uri.fromFile(file));
    }

    /**
     * Zero is refused because Android never assigns it as a resource ID.
     */
    public ImageRequest<SFRRequestCreator> load(final int resourceId) {
        if (resourceId == 0) {
            throw new IllegalArgumentException("Resource ID must not be zero.");
        }
        return mImageLoaderImpl.loadResource(resourceId);
    }

    public void invalidate(final Uri uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri == null");
        }
        mImageLoaderImpl.invalidate(uri);
    }

    public void invalidate(final String path) {
        if (path == null) {
            throw new IllegalArgumentException("path == null");
        }
        invalidate(Uri.parse(path));
    }

    public void invalidate(final File file) {
        if (file == null) {
            throw new IllegalArgumentException("file == null");
        }
        invalidate(Uri.fromFile(file));
    }

    public void cancelRequest(final ImageView view) {
        mImageLoaderImpl.cancel(view);
    }

    /**
     * Clears the tag after cancelling, so a later cancel finds no tag and does nothing in the
     * Glide backend.
     */
    public void cancelRequest(final ImageTarget target) {
        mImageLoaderImpl.cancel(target);
        if (target != null) {
            target.setTargetTag(null);
        }
    }

    public static String buildResUri(final String packageName, final String resName) {
        return ANDROID_RES_URI + packageName + ANDROID_RES_DRAWABLE_PATH + resName;
    }

    /**
     * Resolves package, type and entry names from the ID, so the type segment follows the resource
     * rather than always being drawable.
     */
    public static String buildResUri(final Resources resources, final int resId) {
        return ANDROID_RES_URI + resources.getResourcePackageName(resId)
                + "/" + resources.getResourceTypeName(resId) + "/" + resources.getResourceEntryName(resId);
    }
}
