package com.welvelia.android.device.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds image thumbnails by hand below SDK 5, as MediaThumbnailFacade does.
 */
public class ThumbnailCreator {

    public static final String EMPTY ="";
	/**
	 * Creates a thumbnail from the source image and stores it into the database,
	 * overwriting an existing one.
	 *
	 * @param contentResolver contentResolver
	 * @param origId image id for the thumbnail source
	 * @param kind <code>MICRO_KIND</code> also creates the micro thumbnail,
	 * any other kind returns the mini thumbnail
	 * @param options options
	 */
	public static Bitmap createThumbnail(ContentResolver contentResolver, long origId, int kind, BitmapFactory.Options options) {

	        String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
	        // origId is a long, so the selection is always a plain number.
	        String selection = MediaStore.Images.Media._ID + "=" + origId;
	        Cursor origCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, selection, null, null);

	        // A null cursor returns null before any file is read.
	        if (origCursor == null) return null;

	        if (!origCursor.moveToFirst()) { origCursor.close(); return null; }

	        // get column index for the image data (file path)
	        int data = origCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

	        // get data values
	        String path = origCursor.getString(data);

	        // close origCursor
	        origCursor.close();

	        try {
	        	InputStream inputStream = new FileInputStream(path);
	        	Bitmap origBitmap;
	        	try { origBitmap = BitmapFactory.decodeStream(inputStream, null, options); }
	        	finally { try { inputStream.close(); } catch (IOException e) { } }
	        	if (origBitmap == null) return null;
	        	// Scale to the mini thumbnail size

	        	Bitmap newBitmap = scaleAndSaveThumbnail(contentResolver, origBitmap, origId, 320, 240,MediaStore.Images.Thumbnails.MINI_KIND);
	        	// not need original bitmap
	        	origBitmap.recycle();
	        	// Any kind other than MICRO_KIND returns the mini thumbnail and creates no micro
	        	// one.
	        	if (kind != MediaStore.Images.Thumbnails.MICRO_KIND || newBitmap == null)
	        		return newBitmap;

	        	// The micro 50x50 is scaled from the mini bitmap, not the original, so the large
	        	// image is not kept in memory.
	        	origBitmap = scaleAndSaveThumbnail(contentResolver, newBitmap, origId, 50, 50,MediaStore.Images.Thumbnails.MICRO_KIND);
	        	// not need for previous bitmap
	        	newBitmap.recycle();
	        	return origBitmap;
	        }
	        catch (FileNotFoundException e) { return null;}
	        catch (OutOfMemoryError e) { return null;}
	}

    /**
     * Scale the bitmap and save it into the database
     * @param contentResolver
     * @param bitmap
     * @param origId
     * @param newWidth
     * @param newHeight
     * @param kind
     * @return new bitmap
     */
    private static final Bitmap scaleAndSaveThumbnail(ContentResolver contentResolver, Bitmap bitmap, long origId, float newWidth, float newHeight, int kind){

        int saveWidth = bitmap.getWidth();
        int saveHeight = bitmap.getHeight();
        OutputStream outStream = null;

        // scale to the requested size
        Matrix matrix = new Matrix();
        // The factors are computed separately per axis. For example, 640x480 to 320x240 gives 0.5
        // and 0.5.
        matrix.setScale(newWidth / saveWidth, newHeight / saveHeight);
        Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Save the bitmap into database
        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.Thumbnails.KIND, kind);
        // The image id is narrowed to int before it is stored.
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int)origId);
        values.put(MediaStore.Images.Thumbnails.HEIGHT, resized.getHeight());
        values.put(MediaStore.Images.Thumbnails.WIDTH, resized.getWidth());

        // check if image is already inserted in database
        Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(contentResolver, origId, kind, new String[] {MediaStore.Images.Media.DATA});

        // A null or empty cursor means no thumbnail row exists yet, so a new one is inserted.
        if (cursor == null || cursor.getCount() <= 0) {
        	if (cursor != null) cursor.close();
        	// if not already inserted insert it
        	Uri imageUrl = contentResolver.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
        	if (imageUrl == null) return null;
        	try {outStream = contentResolver.openOutputStream(imageUrl);}
            catch (FileNotFoundException e) {return null;}
            catch (IOException e) {return null;}
        }
        // if already inserted just overwrite existing one with resized one
        else {
             cursor.moveToFirst();
             // get the path name of the thumbnail
            String thumbFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            cursor.close();
	        // Writes straight over the existing thumbnail file. The row's values are not updated.
	        try{ outStream = new FileOutputStream(thumbFilePath);}
	        catch (FileNotFoundException e) {return null;}
	        catch (IOException e) {return null;}
        }
        // JPEG at quality 100, the highest the compressor takes.
        resized.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        try {
        	outStream.close();
        } catch (IOException e) {
        	// A failure while closing returns null even though the data was already written.
        	return null;
        }
        return resized;
    }
}
