/*
 * Holds four progress overlays, for volume, brightness, zoom and seek, and shows one at a time.
 * Each of setVolume, setBrightness, setZoom and showSeek updates its overlay, makes the layer
 * opaque at once, and sets the other three GONE. Hiding goes through scheduleHide, also reached
 * from handleAction on a HIDE action, which posts a 900 ms fade-out 150 ms later. animateAlpha and
 * cancelHide drop any pending fade. isShowing and isHideScheduled expose the two state flags.
 */
package com.welvelia.android.mobiletv.enabler.media.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.welvelia.android.mobiletv.R;

public class MediaProgressLayer extends FrameLayout {

    private final MediaProgress volumeProgress;

    private final MediaProgress brightnessProgress;

    private final MediaProgress zoomProgress;

    private final SeekProgress seekProgress;

    private boolean hideScheduled;

    private boolean visible;

    /**
     * Fades to transparent over 900 ms. It runs 150 ms after scheduleHide posts it.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public final void run() {
            animateAlpha(1.0F, 0.0F, 900L);
        }
    };

    public MediaProgressLayer(final Context context) {
        this(context, null);
    }

    public MediaProgressLayer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaProgressLayer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.media_progress_layer, this);

        volumeProgress = (MediaProgress) findViewById(R.id.volume_progress);
        brightnessProgress = (MediaProgress) findViewById(R.id.brightness_progress);
        zoomProgress = (MediaProgress) findViewById(R.id.zoom_progress);
        seekProgress = (SeekProgress) findViewById(R.id.seek_progress);

    }

    private void showProgress(final int type) {
        // Shown instantly. Through animateAlpha this also cancels a queued hide, so a new value
        // keeps the layer up.
        animateAlpha(0.0F, 1.0F, 0L);

        // Every type is visited so the overlay shown before is set GONE. For example, type 2 shows
        // brightness and hides volume, zoom and seek. A type outside 1 to 4 leaves all four GONE.
        for (final int t : ProgressType.getValues()) {
            MediaProgress mediaProgress = null;
            switch (t) {
            case ProgressType.VOLUME:
                mediaProgress = this.volumeProgress;
                break;
            case ProgressType.BRIGHTNESS:
                mediaProgress = this.brightnessProgress;
                break;
            case ProgressType.ZOOM:
                mediaProgress = this.zoomProgress;
                break;
            case ProgressType.SEEK:
                mediaProgress = this.seekProgress;
                break;
            default:
                mediaProgress = null;
                break;
            }
            mediaProgress.setVisibility((t == type) ? View.VISIBLE : View.GONE);
        }
    }


    public final void cancelHide() {
        removeCallbacks(hideRunnable);
        hideScheduled = false;
    }

    public final void animateAlpha(final float from, final float to, final long duration) {
        // Clearing the pending runnable first stops an older scheduled fade from cutting into this
        // animation.
        cancelHide();
        // visible follows the target alpha, so isShowing turns false as soon as a fade-out begins.
        if (to != 0) {
            visible = true;
        } else {
            visible = false;
        }

        final Animation alpha = new AlphaAnimation(from, to);
        alpha.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
            }
        });
        alpha.setDuration(duration);

        // Fill-after holds the final alpha after the animation ends.
        alpha.setFillAfter(true);
        startAnimation(alpha);
    }

    public final void handleAction(final int action) {
        // Only HIDE is acted on; every other action is ignored.
        if (action == MediaGestureController.Action.HIDE) {
            scheduleHide();
        }
    }

    public final void showSeek(final String label, final String secondaryLabel) {
        final SeekProgress seekProgress = this.seekProgress;

        seekProgress.setLabel(label);

        // Wraps the secondary text in square brackets, e.g. "01:20" becomes "[01:20]".
        final String secondaryText = String.format("[" + secondaryLabel + "]", secondaryLabel);

        seekProgress.setSecondaryLabel(secondaryText);

        showProgress(ProgressType.SEEK);
    }

    public final void scheduleHide() {
        // hideScheduled stays true until cancelHide runs. When the fade starts, animateAlpha calls
        // cancelHide and clears it.
        hideScheduled = true;
        postDelayed(hideRunnable, 150);
    }

    public final void setVolume(final int volume) {
        volumeProgress.setValue(volume);
        showProgress(ProgressType.VOLUME);
    }

    public final void resetBrightnessMax() {
        // Restores the brightness scale to 0 to 100.
        brightnessProgress.setMax(100);
    }

    public final void setVolumeMax(final int max) {
        volumeProgress.setMax(max);
    }

    public final void setBrightness(final int brightness) {
        brightnessProgress.setValue(brightness);
        showProgress(ProgressType.BRIGHTNESS);
    }

    public final boolean isShowing() {
        return visible;
    }

    public final void setZoom(final int zoom) {
        zoomProgress.setValue(zoom);
        showProgress(ProgressType.ZOOM);
    }

    public final boolean isHideScheduled() {
        return hideScheduled;
    }


    /**
     * Int codes that pick an overlay in showProgress. ALL must list every code, or that overlay is
     * never shown or hidden by the loop.
     */
    static final class ProgressType {

        public static final int VOLUME = 1;

        public static final int BRIGHTNESS = 2;

        public static final int ZOOM = 3;

        public static final int SEEK = 4;

        private static final int[] ALL = { 1, 2, 3, 4 };

        public static int[] getValues() {
            // Returns a copy so callers cannot change the shared array.
            return ALL.clone();
        }

        protected ProgressType() {
            // constants holder
        }
    }
}
