/*
 * Keeps at most one caption view inside a parent ViewGroup, creates it lazily from the type of the
 * first timed text it receives, and forwards playback control, parsed caption data, the
 * letterboxed video area and the font size rate to it. Types 1 and 2 get an SMPTEImageRenderer and
 * types 3, 7 and 8 get an SMPTETextRenderer; any other type creates nothing. The child is added
 * with MATCH_PARENT layout params and stays attached until reset() removes it, after which the
 * next renderCaption builds a new one. The video size has to come through
 * updateVideoDisplayArea(int, int) before the display area can be nonzero.
 */
package dorsafen.nmp.sdk.caption;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

public class CaptionRenderer {
	private final String TAG = "CaptionRenderer";
	/**
	 * Also treated as a View: reset() casts it to View to detach it from mParent, and
	 * activateCaption only ever assigns renderers it has just added to that parent.
	 */
	protected ICaptionRenderer mCaptionRenderer = null;
	protected ViewGroup mParent;
	private Context mContext;
	private CaptionSettings mCaptionSetting;
	/**
	 * Source video size in pixels. Both stay 0 until updateVideoDisplayArea(int, int) is called,
	 * and while either is 0 setVideoDisplayArea reports a 0 by 0 area.
	 */
	private int mVideoWidth, mVideoHeight;

	public CaptionRenderer(Context context, ViewGroup view)
	{
		mContext = context;
		mParent = view;
		mCaptionSetting = new CaptionSettings();
	}

	public void pause()
	{
		if (mCaptionRenderer != null)
			mCaptionRenderer.pause();
	}

	public void start()
	{
		if (mCaptionRenderer != null)
			mCaptionRenderer.start();
	}

	public void clean()
	{
		if (mCaptionRenderer != null)
			mCaptionRenderer.clean();
	}

	/**
	 * Unlike clean(), this also detaches the view and drops the reference, so the next
	 * renderCaption may create a renderer of a different type.
	 */
	public void reset() {
		if (mCaptionRenderer != null) {
			mCaptionRenderer.clean();
			mParent.removeView((View)mCaptionRenderer);
			mCaptionRenderer = null;
		}
	}

	public void renderCaption(NMPTimedText textInfo)
	{
		if (textInfo == null) {
			NMPLog.w(TAG, "invalid NMPTimedText");
			return;
		}

		int type = textInfo.getType();

		// The first caption decides the renderer; later captions of another type go to the
		// existing one. The display area is pushed right away because sizes given while no
		// renderer existed were only stored.
		if (mCaptionRenderer == null) {
			activateCaption(type);
			updateVideoDisplayArea();
		}

		// Unknown types fall to default and are ignored. This also keeps setData from being called
		// when activateCaption created no renderer for such a type.
		switch (type)
		{
		/* types rendered by SMPTEImageRenderer */
		case 1:
		case 2:
			mCaptionRenderer.setData (new SMPTEParser(textInfo));
			break;
		/* types rendered by SMPTETextRenderer */
		case 3:
		case 7:
		case 8:
			NMPLog.d(TAG, "textInfo " + textInfo.getXML());
			mCaptionRenderer.setData (new SMPTEParser(textInfo));
			break;
		default:
		}
	}

	/**
	 * Does nothing if a renderer already exists, whatever its type, so changing type needs reset()
	 * first. Only the text renderer receives the current font size rate when it is created.
	 */
	public void activateCaption(int type)
	{
		NMPLog.d(TAG, "type: " + type);
		switch (type)
		{
		case 1:
		case 2:
			if (mCaptionRenderer == null)
			{
				SMPTEImageRenderer render = new SMPTEImageRenderer(mContext);
				render.setLayoutParams(
						new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
				mParent.addView(render);
				mCaptionRenderer = render;
			}
			break;
		case 3:
		case 7:
		case 8:
			if (mCaptionRenderer == null)
			{
				SMPTETextRenderer textRender = new SMPTETextRenderer(mContext, type);
				textRender.setLayoutParams(
						new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
				mParent.addView(textRender);
				mCaptionRenderer = textRender;
				applyCaptionSettings();
			}
			break;

		}
		NMPLog.d(TAG, "Leave");
	}

	public void updateVideoDisplayArea(int videoWidth, int videoHeight) {
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		updateVideoDisplayArea();
	}

	public void updateVideoDisplayArea() {
		if (mCaptionRenderer != null)
			setVideoDisplayArea();
	}

	private void setVideoDisplayArea() {
		// Uses the parent's current size, which is 0 before the parent has been laid out; calling
		// again after layout recomputes the area.
		int surfaceWidth = mParent.getWidth();
		int surfaceHeight = mParent.getHeight();
		int displayHeight = 0;
		int displayWidth = 0;
		int displayX, displayY;

		NMPLog.d(TAG, "surfaceWidth = "+ surfaceWidth);
		NMPLog.d(TAG, "mVideoWidth = "+ mVideoWidth);
		NMPLog.d(TAG, "surfaceHeight = "+ surfaceHeight);
		NMPLog.d(TAG, "mVideoHeight = "+ mVideoHeight);

		// Scales by the smaller ratio and centres the result. Example: a 1080x1920 surface and
		// 1280x720 video give ratio1=2.667 and ratio2=0.84375, so the area is 1080x607 (607.5
		// truncated), at x=0 and y=(1920-607)/2=656.
		if (mVideoWidth != 0 && mVideoHeight != 0) {
			float ratio1 = (float)surfaceHeight /(float) mVideoHeight;
			float ratio2 = (float)surfaceWidth /(float) mVideoWidth;
			NMPLog.d(TAG, " height ratio1="+ ratio1 +" width ratio2="+ratio2);
			/* Scale by the smaller ratio so the video fits inside the surface */
			if (ratio1 < ratio2) {
				displayWidth = (int) (mVideoWidth * ratio1);
				displayHeight = (int) (mVideoHeight * ratio1);
			} else {
				displayWidth = (int) (mVideoWidth * ratio2);
				displayHeight = (int) (mVideoHeight * ratio2);
			}
		}

		displayX = (surfaceWidth - displayWidth) / 2;
		displayY = (surfaceHeight - displayHeight) / 2;

		NMPLog.d(TAG, " displayX="+ displayX +" displayY="+ displayY);

		mCaptionRenderer.setVideoDisplayArea(displayX, displayY, displayWidth, displayHeight);
	}

	public void setCaptionSettings(CaptionSettings settings)
	{
		// Stored by reference, so later edits to the same object show up in getCaptionSettings but
		// reach the renderer only when settings are applied again.
		mCaptionSetting = settings;
		applyCaptionSettings();
	}

	public CaptionSettings getCaptionSettings()
	{
		return mCaptionSetting;
	}

	private void applyCaptionSettings()
	{
		// Only the text renderer takes a font size rate. With no renderer, or with an image
		// renderer, the stored settings wait until activateCaption creates a text renderer.
		if (mCaptionRenderer instanceof SMPTETextRenderer)
		{
			((SMPTETextRenderer)mCaptionRenderer).setTextSizeRate(mCaptionSetting.mFontSizeRate);
		}
	}

}
