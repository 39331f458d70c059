package com.welvelia.android.tv.root.view.widget.media;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.AttributeSet;

import com.welvelia.android.tv.root.R;

/**
 * Progress displaying the current volume.
 */
public class VolumeProgress extends MediaProgressView {
	
	private final static int VOLUME_COLOR = Color.parseColor("#4e78cc");

	/**
	 * Ctor.
	 * @param context application context
	 */
	public VolumeProgress(Context context) {
		this(context, null);
	}

	/**
	 * Ctor.
	 * @param context application context
	 * @param attrs XML attributes
	 */
	public VolumeProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Ctor.
	 * 
	 * @param context application context
	 * @param attrs XML attributes
	 * @param defStyle custom style
	 */
	public VolumeProgress(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		AudioManager am = (AudioManager) getContext().getSystemService(
				Context.AUDIO_SERVICE);
		// Progress is counted in raw music-stream steps: if the stream has 15 steps, 15 is full
		// volume.
		setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        setProgressColor(VOLUME_COLOR);
	}
	
	@Override
	public void updateProgress(int newProgress, boolean fromUser) {
		super.updateProgress(newProgress, fromUser);
		// Zero clears the message and shows the mute icon. Any other value brings back the normal
		// icon; the message is left to the superclass.
		if (newProgress == 0) {
			showMessage("", false);
			this.imageView.setImageResource(
					R.drawable.media_controller_volume_mute);
		}
		else {
			this.imageView.setImageResource(
					R.drawable.media_controller_volume);
		}
	}
}
