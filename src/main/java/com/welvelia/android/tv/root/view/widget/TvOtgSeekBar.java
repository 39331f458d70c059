/*
 * Wraps an inflated SeekBar whose primary progress is the playback position in milliseconds and
 * whose secondary progress is the part of the video available. When an OTGContent is set,
 * setProgress derives the secondary progress from its progress percentage and clamps the position
 * to it, and user drags are reported to the listener clamped the same way. Without one, the whole
 * bar is allowed. setMax should come before setProgress, because the available part is computed
 * from the maximum.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TvOtgSeekBar extends RelativeLayout {

    private static final Logger LOG = LoggerFactory.getLogger(TvOtgSeekBar.class);

    private final SeekBar seekBar;
    /**
     * Optional listener that receives the start, stop and user-progress callbacks relayed by
     * internalSeekListener.
     */
    private SeekBar.OnSeekBarChangeListener userSeekListener;
    private OTGContent otgContent;

    public TvOtgSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.tv_otg_seekbar, this);

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(internalSeekListener);
    }

    public void setMax(int maxMilliseconds) {
        seekBar.setMax(maxMilliseconds);
    }

    public void setProgress(int milliseconds) {
        // Progress is only limited when OTG info is known
        if ( otgContent != null ) {
            // Update secondary progress bar
            setOtgAvailableVideoDuration(seekBar.getMax() * this.otgContent.getProgress()/100);

            // Ensure progress is never above secondary progress
            int secureDuration = getSecureVideoDurationForSeeking();
            // Example: with a maximum of 3,600,000 ms and OTG progress 25, the secondary progress
            // is 900,000; a request for 1,200,000 is shown as 900,000, while 500,000 is shown
            // unchanged.
            if (milliseconds > secureDuration) {
                seekBar.setProgress(secureDuration);
            } else {
                seekBar.setProgress(milliseconds);
            }
        } else {
            seekBar.setProgress(milliseconds);
        }
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    /**
     * Passing null turns clamping off, so later positions may use the full range.
     */
    public void setOtgContent(OTGContent otgContent) {
        this.otgContent = otgContent;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Start and stop are relayed unchanged. Progress changes are relayed only when the user causes
     * them, so changes made through setProgress are not reported.
     */
    private SeekBar.OnSeekBarChangeListener internalSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (userSeekListener != null) {
                userSeekListener.onStopTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (userSeekListener != null) {
                userSeekListener.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && (userSeekListener != null)) {

                // Ensure progress is never above secondary progress
                int secureDuration = getSecureVideoDurationForSeeking();
                // Only the value reported to the listener is clamped; the bar itself keeps the
                // dragged position.
                int securedProgress = Math.min(progress, secureDuration);

                userSeekListener.onProgressChanged(seekBar, securedProgress, true);
            }
        }
    };

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        userSeekListener = listener;
    }

    public void setOtgAvailableVideoDuration(int availableMilliseconds) {
        seekBar.setSecondaryProgress(availableMilliseconds);
    }

    /**
     * This is the upper bound for both programmatic and user positions: the secondary progress
     * when OTG info is set, otherwise the maximum.
     */
    public int getSecureVideoDurationForSeeking() {
        if ( this.otgContent != null ) {
            // Ensure progress is never above secondary progress
            return seekBar.getSecondaryProgress();
        } else {
            // No OTG info: the whole bar is available
            return seekBar.getMax();
        }
    }

    public int getVideoDurationMs() {
        return seekBar.getMax();
    }
}
