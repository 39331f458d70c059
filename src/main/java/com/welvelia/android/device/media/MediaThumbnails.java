/*
 * Thin wrappers that pass MediaStore thumbnail lookups for images and videos straight through.
 */
package com.welvelia.android.device.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

public class MediaThumbnails {

	public static Bitmap getImageThumbnail (ContentResolver contentResolver, long origId, int kind, BitmapFactory.Options options){
		return MediaStore.Images.Thumbnails.getThumbnail(contentResolver, origId, kind, options);
	}

	public static Bitmap getVideoThumbnail (ContentResolver contentResolver, long origId){
		// Video thumbnails are always fetched at MICRO_KIND with no decoding options.
		return MediaStore.Video.Thumbnails.getThumbnail(contentResolver, origId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
	}
}
