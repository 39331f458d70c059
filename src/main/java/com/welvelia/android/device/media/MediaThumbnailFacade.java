package com.welvelia.android.device.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welvelia.android.core.AndroidVersion;

/**
 * A Facade for media thumbnails, creating them by hand before SDK 5.
 *
 */
public class MediaThumbnailFacade {

	/**
	 * Get the thumnail for the desired id and kind.
	 * @param resolver resolver
	 * @param origId id
	 * @param kind kind
	 * @param options  option
	 * @return bitmap
	 */
    public static Bitmap getThumbnail (ContentResolver resolver, long origId, int kind, BitmapFactory.Options options){
        // The SDK version is checked on every call. SDK 5 and later use the platform thumbnails,
        // and earlier SDKs build and store them by hand.
        return (AndroidVersion.getSdkVersion() >= 5)? MediaThumbnails.getImageThumbnail(resolver, origId, kind, options):
                ThumbnailCreator.createThumbnail (resolver, origId, kind, options);
    }

    /**
     * Get the thumbnail for a video.
     * @param resolver resolver
     * @param origId id
     * @return bitmap
     */
    public static Bitmap getVideoThumbnail  (ContentResolver resolver, long origId){
    	// Always null below SDK 5. Callers can check supportsVideoThumbnails first.
    	return (AndroidVersion.getSdkVersion() >= 5)? MediaThumbnails.getVideoThumbnail(resolver, origId):
    		null;
    }

    /**
     * Are video thumbnails supported.
     * @return supported
     */
    public static boolean supportsVideoThumbnails(){
    	// Uses the same SDK 5 threshold as getVideoThumbnail.
    	return AndroidVersion.getSdkVersion() >= 5;
    }
}
