/*
 * Shows image subtitles: for each cue of an SMPTEParser it decodes a Base64 image into a full-size
 * ImageView child and places the picture by padding. The padding comes from the cue's origin and
 * extent percentages, measured against the last video display area. setData rebuilds the views and
 * setVideoDisplayArea re-pads them, and mCurDatas and mCurViews stay parallel arrays indexed
 * alike. A CaptionTimer is handed the runnable that clears the images and is armed with the
 * caption duration in setData, while pause, start and clean drive it.
 */
package dorsafen.nmp.sdk.caption;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

public class SMPTEImageRenderer extends RelativeLayout implements
		ICaptionRenderer {

	private final static String TAG = "SMPTEImageRenderer";

	private SMPTEParser mCaption = null;
	/**
	 * Cues currently shown; null means nothing is on screen, and clearImage uses that as its
	 * guard.
	 */
	private SMPTECueData mCurDatas[] = null;
	private ImageView[] mCurViews = null;	

	protected CaptionTimer mCaptionTimer = null;
	
	/**
	 * Last video display area in pixels, kept so that views built later in setData and re-pads in
	 * setVideoDisplayArea both use it; all zero until setVideoDisplayArea is first called.
	 */
	int mDisplayX = 0;
	int mDisplayY = 0;
	int mDisplayHeight = 0;
	int mDisplayWidth = 0;

	public SMPTEImageRenderer(Context context) {
		super(context);
		init();
	}

	public SMPTEImageRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SMPTEImageRenderer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Every constructor goes through here, so mCaptionTimer is never null afterwards and can
		// use the clear runnable to remove the images.
		mCaptionTimer = new CaptionTimer(mClearRunnable);
	}

	@Override
	public void pause() {
		mCaptionTimer.pause();
	}

	@Override
	public void start() {
		mCaptionTimer.start();
	}

	@Override
	public void clean() {
		clearImage();
		mCaptionTimer.cancel();
	}
	
	private Runnable mClearRunnable = new Runnable() {
		@Override
		public void run() {
			clearImage();
		}
	};

	private void clearImage() {

		// Guarding on mCurDatas makes a second call a no-op; removeAllViews drops every child of
		// this layout, not only the cue images.
		if (mCurDatas != null) {

			removeAllViews();

			mCurDatas = null;
			mCurViews = null;			
		}
	}

	@Override
	public void setData(NMPTimedText caption) {
		// Old images and any pending timer go first, so a null caption or one without cues leaves
		// the renderer empty and idle.
		clearImage();
		mCaptionTimer.cancel();

		mCaption = (SMPTEParser) caption;

		if (caption != null) {

			mCurDatas = mCaption.getCueDataArray();

			if (mCurDatas != null && mCurDatas.length > 0) {

				mCurViews = new ImageView[mCurDatas.length];

				int iCount = 0;
				// Each cue gets a MATCH_PARENT ImageView, so every view covers the whole layout
				// and only its padding decides where the picture appears.
				for (SMPTECueData data : mCurDatas) {

					// create image
					ImageView imageView = new ImageView(this.getContext());

					// create layout
					LayoutParams params = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);

					// set layout
					imageView.setLayoutParams(params);				
					mCurViews[iCount] = imageView;

					// set image
					imageView.setImageBitmap(getBitmap(data.image.get()));
					
					// add image
					addView(imageView);
					
					// set padding
					updateSubtitlePadding(imageView, data );

					iCount++;
				}

				// The timer is armed only when at least one cue exists.
				mCaptionTimer.setDuration(mCaption.getDuration(), true);
			}
		}
	}
	
	@Override
	public void setVideoDisplayArea(int x, int y, int width, int height) {
		mDisplayX = x;
		mDisplayY = y;
		mDisplayWidth = width;
		mDisplayHeight = height;
		// Re-pads existing views in place; with no cues the area is only stored for the next
		// setData.
		if (mCurDatas != null && mCurDatas.length > 0) {
			int iCount = 0;
			for (SMPTECueData data : mCurDatas) {				
				updateSubtitlePadding(mCurViews[iCount], data );
				iCount++;
			}
		}
	}
	
	// parse image data into a bitmap
	protected Bitmap getBitmap(String image) {
		
		// Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
		// returns null for bytes it cannot decode, which setImageBitmap shows as no image.
		byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
	}
	
	/**
	 * Turns a cue's origin and extent, each two percentages such as "10% 80%", into padding that
	 * squeezes the full-size view onto the target box inside the display area.
	 */
	private void updateSubtitlePadding( ImageView imageView, SMPTECueData cueData )
	{
		if ( imageView == null || cueData == null )
			return;

		float originXPercent = 0;
		float originYPercent = 75;

		float widthPercent = 100;
		float heightPercent = 0;
		
		// An auto origin or a parse failure falls back to 0% left and 75% down, a string that does
		// not split into exactly two parts gives 0,0, and any percentage over 100 becomes 0.
		if ( cueData.origin.get().equalsIgnoreCase("auto") )
		{
			originXPercent = 0;
			originYPercent = 75;
		}
		else
		{
			try 
			{
				// Splitting "10% 80%" on % gives "10" and " 80" because the trailing empty piece
				// is dropped, and Float.parseFloat ignores the leading space.
				String arr1[] = cueData.origin.get().split( "[%]");
		
				if ( arr1.length == 2 )
				{
					originXPercent = (Float.parseFloat(arr1[0]) <= 100) ? Float.parseFloat(arr1[0]) : 0;
					originYPercent = (Float.parseFloat(arr1[1]) <= 100) ? Float.parseFloat(arr1[1]) : 0;
				}
				else
				{
					originXPercent = 0;
					originYPercent = 0;					
				}
			}
			catch ( Exception ex ) 
			{
				NMPLog.e( TAG, "Could not extract origin values from " + cueData.origin.get() );
				originXPercent = 0;
				originYPercent = 75;
			}
		}
		
		NMPLog.i( TAG, "origin string=" + cueData.origin.get() + " left=" + originXPercent + " top=" + originYPercent );
		
		// Extent mirrors origin: auto or an unparsable value means full width and 10% high, and a
		// wrong number of parts gives 0 by 0.
		if ( cueData.extent.get().equalsIgnoreCase("auto") )
		{
			widthPercent = 100;
			heightPercent = 10;
		}
		else
		{
			try 
			{
				String arr1[] = cueData.extent.get().split( "[%]");
		
				if ( arr1.length == 2 )
				{
					widthPercent = (Float.parseFloat(arr1[0]) <= 100) ? Float.parseFloat(arr1[0]) : 0;
					heightPercent = (Float.parseFloat(arr1[1]) <= 100) ? Float.parseFloat(arr1[1]) : 0;	
				}
				else
				{
					widthPercent = 0;
					heightPercent = 0;					
				}
			}
			catch ( Exception ex ) 
			{
				NMPLog.e( TAG, "Could not extract extent values from " + cueData.extent.get() );
				widthPercent = 100;
				heightPercent = 10;
			}
		}
		
		NMPLog.i( TAG, "extent string=" + cueData.extent.get() + " width=" + widthPercent + " height=" + heightPercent );

		
		imageView.setPadding( 0, 0, 0, 0 );
				
		float width = mDisplayWidth, height = mDisplayHeight;
				
		// The surface is taken as the display plus an equal margin of mDisplayX, or mDisplayY, on
		// each side.
		int surfaceWidth = mDisplayX + (int)width + mDisplayX;
		int surfaceHeight = mDisplayY + (int)height + mDisplayY;
			
		float x = widthPercent * ( width / 100 );
		float y = heightPercent * ( height / 100 );
		
		
		// origin
		float left = mDisplayX + (originXPercent * ( width / 100 ));
		float top = mDisplayY + (originYPercent * ( height / 100 ));
		
		// With the display at 0,0 sized 1000x500, origin 10% 80% and extent 80% 10%, left is 100
		// and top is 400 for an 800x50 box, so right is 1000-900=100 and bottom is 500-450=50.
		float right = surfaceWidth - (left + x);
		float bottom = surfaceHeight - (top + y);
		
		NMPLog.d( TAG, "set Caption Padding : L:" + left + " T:" + top + " R:" + right + " B:" + bottom );
		// Float values are truncated to int, and a box reaching past the surface yields a negative
		// right or bottom value.
		imageView.setPadding((int) left, (int) top, (int) right, (int) bottom );
	}
}
