/*
 * Defines the backend that AbstractImageLoader forwards to. load and loadResource return the
 * backend's own builder type for chaining, while invalidate and both cancel methods mirror the
 * facade calls of the same names.
 */
package com.welvelia.android.imageloader;

import android.net.Uri;
import android.widget.ImageView;

import com.welvelia.android.imageloader.api.ImageRequest;
import com.welvelia.android.imageloader.api.ImageTarget;

public abstract class ImageLoaderImplBase<SFRRequestCreator extends ImageRequest> {

    public abstract SFRRequestCreator load(Uri uri);

    public abstract SFRRequestCreator loadResource(int resourceId);

    public abstract void invalidate(Uri uri);

    public abstract void cancel(ImageView imageView);

    public abstract void cancel(ImageTarget target);
}
