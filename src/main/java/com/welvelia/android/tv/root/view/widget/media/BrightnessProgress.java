package com.welvelia.android.tv.root.view.widget.media;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.welvelia.android.tv.root.R;

/**
 * Brightness indicator: a MediaProgressView with the brightness icon and its own progress colour,
 * both fixed at construction.
 */
public class BrightnessProgress extends MediaProgressView {

	private final static int BRIGHTNESS_COLOR = Color.parseColor("#c9a243");

	/**
	 * Ctor.
	 * @param context application context
	 */
	public BrightnessProgress(Context context) {
		this(context, null);
	}

	/**
	 * Ctor.
	 * @param context application context
	 * @param attrs XML attributes
	 */
	public BrightnessProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Ctor.
	 * @param context application context
	 * @param attrs XML attributes
	 * @param defStyle custom style
	 */
	public BrightnessProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.imageView.setImageResource(
				R.drawable.media_controller_brightness);
		// The colour is set once here, so every brightness update draws with it without resetting
		// it.
		setProgressColor(BRIGHTNESS_COLOR);
	}
}
