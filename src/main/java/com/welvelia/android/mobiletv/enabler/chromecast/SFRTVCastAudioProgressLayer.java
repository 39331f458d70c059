/*
 * Shows a cast volume overlay inflated from the same layout: a seek bar seeded from the MobileTV
 * activity's cast volume scaled to 0 to 100, and a mute icon. When a user drag ends, only the icon
 * is updated; this class never writes the volume to the activity. fadeOut, called directly or
 * through hideRunnable, cancels any queued hide and fades the layer to transparent over 900 ms.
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

public class SFRTVCastAudioProgressLayer extends FrameLayout {

    private final MobileTV activity;

    private SeekBar volumeBar;

    private ImageView volumeIcon;

    private boolean muted;

    private boolean hideScheduled;

    private boolean visible;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public final void run() {
            fadeOut();
        }
    };


    public SFRTVCastAudioProgressLayer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SFRTVCastAudioProgressLayer(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.chromecast_audio_progress_layer, this);

        this.volumeBar = (SeekBar) this.findViewById(R.id.gcast_audio_dialog_volume_progress);
        this.volumeIcon = (ImageView) this.findViewById(R.id.gcast_audio_dialog_volume_ico);

        // The cast throws unless the layer is inflated inside a MobileTV activity.
        this.activity = (MobileTV) context;

        // Volume 0.0 to 1.0 becomes 0 to 100, e.g. 0.5 gives 50. The layer starts muted only when
        // the scaled value is 0 or less.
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

            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {

                // Progress 0 shows the muted icon and any other value shows the normal one; the
                // activity's volume is left untouched.
                if (seekBar.getProgress() == 0) {
                    setMuted(true);
                } else {
                    setMuted(false);
                }

            }
        });
    }


    public final void fadeOut() {
        // Drops any queued hideRunnable so it cannot start a second fade after this one.
        removeCallbacks(hideRunnable);
        hideScheduled = false;
        // visible turns false as soon as the fade starts, not when it ends.
        visible = false;
        final Animation alpha = new AlphaAnimation(1.0F, 0.0F);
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
        alpha.setDuration(900);

        // Fill-after keeps the layer transparent after the 900 ms fade instead of letting it
        // return to opaque.
        alpha.setFillAfter(true);
        startAnimation(alpha);
    }

    public final void setMuted(final boolean mute) {
        // muted starts false, so the icon changes only when the state actually flips.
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
}
