/*
 * Shows a cast volume overlay made of a seek bar from 0 to 100, mapped to the MobileTV activity's
 * cast volume of 0.0 to 1.0, and an icon that switches between muted and normal. The bar is seeded
 * from the activity at construction. A user drag writes the volume back only when the drag ends,
 * then fades the layer out. setVolume pushes in a value from outside. Opacity changes go through
 * animateAlpha, which ignores calls while a drag is in progress. scheduleHide queues a fade-out
 * 1.5 seconds later.
 */
package com.welvelia.android.mobiletv.enabler.chromecast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.R;

public class AudioProgressLayer extends FrameLayout {

    private final MobileTV activity;

    private SeekBar volumeBar;

    private ImageView volumeIcon;

    private boolean muted;

    private boolean hideScheduled;

    private boolean visible;

    /**
     * True from touch start to touch stop on the bar. While it is set, animateAlpha does nothing,
     * so neither a queued hide nor a new fade can hide the bar mid-drag.
     */
    private boolean tracking = false;


    /**
     * Posted by scheduleHide. It fades from opaque to transparent over 600 ms.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public final void run() {
            animateAlpha(1.0F, 0.0F, 600L);
        }
    };


    public AudioProgressLayer(final Context context) {
        this(context, null);
    }

    public AudioProgressLayer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioProgressLayer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.chromecast_audio_progress_layer, this);

        this.volumeBar = (SeekBar) this.findViewById(R.id.gcast_audio_dialog_volume_progress);
        this.volumeIcon = (ImageView) this.findViewById(R.id.gcast_audio_dialog_volume_ico);

        // The layer only works inside a MobileTV activity; any other context makes this cast
        // throw.
        this.activity = (MobileTV) context;

        // Scales the cast volume to the bar, e.g. 0.5 gives 50; the int cast drops any fraction.
        this.volumeBar.setProgress((int) (activity.getCastVolume() * 100));
        this.volumeBar.setMax(100);

        if (activity.getCastVolume() * 100 > 0) {
            this.setMuted(false);
        } else {
            this.setMuted(true);
        }

        this.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {

                tracking = true;

            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {

                // The volume is written only if the bar is on screen. Progress 0 sets volume 0.0
                // and mutes; otherwise the volume is progress/100, e.g. 40 gives 0.4.
                if (volumeBar.isShown()) {

                    if (seekBar.getProgress() == 0) {
                        setMuted(true);
                        activity.setCastVolume(0.000);
                    } else {
                        setMuted(false);
                        activity.setCastVolume((double) seekBar.getProgress() / 100);
                    }

                }
                // tracking is cleared before the fade below, because animateAlpha ignores every
                // call while tracking is true.
                tracking = false;
                if (visible) {
                    animateAlpha(1.0F, 0.0F, 600L);
                }

            }
        });
    }


    public final void fadeIn() {
        // A zero duration with fill-after makes the layer fully opaque at once.
        animateAlpha(0.0F, 1.0F, 0L);
    }

    public final void setVolume(final double vol) {
        if (this.volumeBar != null) {
            // Same scaling as the constructor. The mute test uses the truncated value, so 0.004
            // gives 0 and mutes.
            this.volumeBar.setProgress((int) (vol * 100));
            if ((int) (vol * 100) > 0) {
                setMuted(false);
            } else {
                setMuted(true);
            }
        }
    }

    public final void animateAlpha(final float from, final float to, final long duration) {
        if (!tracking) {
            // Any queued hide is dropped first, so a fade-in cancels a pending scheduleHide.
            removeCallbacks(hideRunnable);
            hideScheduled = false;

            // visible follows the target opacity: it becomes true as a fade-in starts and false as
            // a fade-out starts, not when the animation ends.
            if (to != 0) {
                visible = true;
            } else {
                visible = false;
            }

            final Animation alpha = new AlphaAnimation(from, to);
            alpha.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public final void onAnimationStart(final Animation animation) {
                }

                @Override
                public final void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public final void onAnimationEnd(final Animation animation) {

                }
            });
            alpha.setDuration(duration);
            // Fill-after keeps the final alpha once the animation ends, so the layer stays hidden
            // or shown.
            alpha.setFillAfter(true);
            startAnimation(alpha);
        }
    }


    public final void setMuted(final boolean mute) {
        // The icon is swapped only on a real change. muted starts false, so a first
        // setMuted(false) leaves the layout's icon as it is.
        if (mute != this.muted) {
            if (mute) {
                this.muted = true;
                this.volumeIcon.setImageResource(R.drawable.mr_ic_audio_vol_off);
            } else {
                this.muted = false;
                this.volumeIcon.setImageResource(R.drawable.mr_ic_audio_vol);
            }
        }
    }

    public final void scheduleHide() {
        hideScheduled = true;
        // Each call posts another copy. The first one to run removes the others through
        // removeCallbacks in animateAlpha, unless a drag is in progress.
        postDelayed(hideRunnable, 1500);
    }

}
