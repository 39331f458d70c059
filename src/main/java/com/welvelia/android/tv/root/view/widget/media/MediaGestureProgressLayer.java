package com.welvelia.android.tv.root.view.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.welvelia.android.tv.root.R;

/**
 * View displaying the various sequence relative progress when manipulating 
 * controls using gestures on the touch screen.
 */
public class MediaGestureProgressLayer extends FrameLayout {
	
	/**
	 * showOnly walks every value and calls setVisibility on what progressFor returns, so each kind
	 * added here needs a case there; otherwise the lookup yields null and showOnly throws.
	 */
	private enum ProgressKind {VOLUME, BRIGHTNESS, ZOOM, SEEK};

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(MediaGestureProgressLayer.class);

	/**
	 * Tracks the target of the last fade, not the current alpha. Any end value other than 1 counts
	 * as hidden.
	 */
	private boolean visible;
	private final MediaProgressView volumeProgress;
	private final MediaProgressView brightnessProgress;
	private final MediaProgressView zoomProgress;
	private final SeekProgress seekProgress;
	
	private boolean hidePending;
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			// Delayed hide: fades from fully opaque to transparent over 900 ms.
			fadeTo(1, 0, 900);
		}
	};

    /**
     * Ctor.
     *
     * @param context application context
     */
    public MediaGestureProgressLayer(final Context context) {
        this(context, null);
    }

    /**
     * Ctor.
     *
     * @param context application context
     * @param attrs   XML attributes
     */
    public MediaGestureProgressLayer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Ctor.
     *
     * @param context  application context
     * @param attrs    XML attributes
     * @param defStyle custom style
     */
    public MediaGestureProgressLayer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(
        		R.layout.tv_mediaplayer_gesture_layer, this);
        this.volumeProgress = (MediaProgressView) findViewById(R.id.volume_progress);
        this.brightnessProgress = (MediaProgressView) findViewById(R.id.brightness_progress);
        this.zoomProgress = (MediaProgressView) findViewById(R.id.zoom_progress);
        this.seekProgress = (SeekProgress) findViewById(R.id.seek_progress);
    }
	
	/**
	 * Cancels any scheduled animation for hiding this view.
	 */
	public void cancelHide() {
		this.removeCallbacks(this.hideRunnable);
		this.hidePending = false;
	}
	
	/**
	 * Starts a fade in/fade out animation.
	 * 
	 * @param start starting transparency
	 * @param end ending transparency
	 * @param duration animation duration in milliseconds
	 */
	public void fadeTo(final float start, final float end, final long duration) {
		// Cancelling first keeps a pending delayed hide from undoing this fade, e.g. show() called
		// during the 200 ms wait before hiding.
		cancelHide();
		// A fade towards the state already reached is skipped. This lets show() run on every
		// gesture update without restarting the animation each time.
		if ((this.visible && end == 1) || (!this.visible && end == 0)) {
			return;
		}
		else if (end == 1) {
			this.visible = true;
		}
		else {
			this.visible = false;
		}
		Animation anim = new AlphaAnimation(start, end);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		anim.setDuration(duration);
		// Keeps the final alpha once the animation ends. Without it the layer would jump back to
		// opaque after fading out. Its visibility stays VISIBLE; only the drawn alpha changes.
		anim.setFillAfter(true);
		startAnimation(anim);
	}
	
	/**
	 * Shows the gesture layer.
	 */
	public void show() {
		// Zero duration: the layer appears at once.
		fadeTo(0, 1, 0);
	}
	
	/**
	 * Schedules a hiding animation.
	 */
	public void scheduleHide() {
		this.hidePending = true;
		// The fade starts 200 ms after this call and lasts 900 ms, so the layer is gone about 1.1
		// s after the gesture ends.
		postDelayed(this.hideRunnable, 200);
	}
	
	/**
	 * @return the view corresponding to the progression wanted.
	 */
	private MediaProgressView progressFor(ProgressKind kind) {
		MediaProgressView result = null;
		switch (kind) {
			case VOLUME:
				result = this.volumeProgress;
				break;
			case BRIGHTNESS:
				result = this.brightnessProgress;
				break;
			case ZOOM:
				result = this.zoomProgress;
				break;
			case SEEK:
				result = this.seekProgress;
				break;
		}
		return result;
	}
	
	/**
	 * Shows only one of the progress kind view, hiding
	 * the others.
	 */
	private void showOnly(ProgressKind kind) {
		// GONE, not INVISIBLE, for the other views so they take no room in the layer.
		show();
		for (ProgressKind otherKind : ProgressKind.values()) {
			progressFor(otherKind).setVisibility(otherKind == kind ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Sets the touch mode.
	 */
	public void setTouchMode(MediaGestureHandler.GestureState state) {
		// Only the end of a gesture schedules the hide. Other states leave the layer alone; the
		// next show() cancels any pending hide.
		switch (state) {
			case NONE:
				scheduleHide();
				break;
			default:
				break;
		}
	}

	/**
	 * Updates the seek progression message 
	 */
	public void showSeekProgress(String primaryMsg, String secondaryMsg) {
		this.seekProgress.showSeekMessage(primaryMsg, secondaryMsg);
		showOnly(ProgressKind.SEEK);
	}
	
	/**
	 * @return the current volume value.
	 */
	public int getVolume() {
		return volumeProgress.getProgress();
	}
	
	/**
	 * Sets the volume value in the volume progress view.
	 */
	public void setVolume(int value) {
		// Passes false as fromUser.
		volumeProgress.updateProgress(value, false);
		showOnly(ProgressKind.VOLUME);
	}
	
	/**
	 * @return the maximum value for the volume.
	 */
	public int getMaxVolume() {
		return volumeProgress.getMax();
	}
	
	/**
	 * Sets the maximum value for the volume progress view.
	 */
	public void setMaxVolume(int maxValue) {
		volumeProgress.setMax(maxValue);
	}

	/**
	 * Update the progression of the brightness view.
	 */
	public void setBrightness(int value) {
		this.brightnessProgress.updateProgress(value, false);
		showOnly(ProgressKind.BRIGHTNESS);
	}
	
	/**
	 * Sets the maximum value for the brightness progress view.
	 */
	public void setMaxBrightness(int maxValue) {
		brightnessProgress.setMax(maxValue);
	}

	/**
	 * Update the progression of the zoom view.
	 */
	public void setZoom(int value) {
		this.zoomProgress.updateProgress(value, false);
		showOnly(ProgressKind.ZOOM);
	}
}
