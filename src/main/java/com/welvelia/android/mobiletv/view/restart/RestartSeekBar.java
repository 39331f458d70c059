package com.welvelia.android.mobiletv.view.restart;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.core.model.TimeFormatter;
import com.welvelia.android.mobiletv.enabler.media.DurationFormatter;
import com.welvelia.android.mobiletv.util.FontHelper;

/**
 * Seek bar for restart playback, with start and end margin indicators.
 */
public class RestartSeekBar extends RelativeLayout {

    // Margin indicator colors
    private static final int DISABLED_GREY = Color.rgb(174, 174, 174);
    /**
     * Disabled grey means the buffer has not reached a margin yet. White means it has, and blue
     * means the playback position has passed that margin.
     */
    private static final int ENABLED_GREY = Color.WHITE;
    private static final int ENABLED_BLUE = Color.rgb(0, 210, 255);

    private final SeekBar seekBar;
    private final TextView positionView;
    private final TextView durationView;
    private final View startMarginIndicator;
    private final View endMarginIndicator;
    private final TextView programStartIndicator;
    private final TextView programEndIndicator;

    /**
     * Seek bar values are milliseconds counted from startTime - startMargin, so the bar spans the
     * program plus both margins.
     */
    private int totalLength;
    private int duration;
    private int startMargin;
    private int endMargin;
    private long startTime;
    private long endTime;

    /**
     * secondaryBase is the last buffered length that moved the estimate forward, and
     * lastUpdateTime is the wall-clock millis at which it was reported. A value of 0 means no
     * report since the last setTimeRange.
     */
    private long lastUpdateTime = 0;
    private int secondaryBase = 0;

    private boolean layoutApplied = false;

    public RestartSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.restart_seekbar, this);

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        positionView = (TextView) findViewById(R.id.position);
        durationView = (TextView) findViewById(R.id.duration);

        positionView.setVisibility(View.GONE);
        durationView.setVisibility(View.GONE);

        startMarginIndicator = findViewById(R.id.start_margin_indicator);
        endMarginIndicator = findViewById(R.id.end_margin_indicator);
        programStartIndicator = (TextView) findViewById(R.id.program_start_indicator);
        programEndIndicator = (TextView) findViewById(R.id.program_end_indicator);

        // Set font
        FontHelper.applySecondaryFont(positionView);
        FontHelper.applySecondaryFont(durationView);
        FontHelper.applySecondaryFont(programStartIndicator);
        FontHelper.applySecondaryFont(programEndIndicator);
    }

    /**
     * Estimates the buffered position, assuming the buffer grows in real time. For example, a base
     * of 100,000 reported 4 s ago gives 104,000. The result is never below the value already shown
     * on the bar.
     */
    private int currentBufferedPosition() {
        long elapsed = lastUpdateTime == 0 ? 0 : System.currentTimeMillis() - lastUpdateTime;
        return Math.max(seekBar.getSecondaryProgress(), secondaryBase + (int) elapsed);
    }

    private void updateIndicatorColors() {
        // Each indicator's color depends on whether the position has passed its margin and, if
        // not, whether the buffered position has reached it. The end margin begins at totalLength
        // - endMargin.
        int progress = seekBar.getProgress();
        int bufferedPosition = currentBufferedPosition();

        // Set the color of the indicators
        if (progress < startMargin) {
            if (bufferedPosition < startMargin) {
                // First margin is disabled
                startMarginIndicator.setBackgroundColor(DISABLED_GREY);
                // Second margin is disabled
                endMarginIndicator.setBackgroundColor(DISABLED_GREY);
            } else if (bufferedPosition < totalLength - endMargin) {
                // First margin is enabled
                startMarginIndicator.setBackgroundColor(ENABLED_GREY);
                // Second margin is disabled
                endMarginIndicator.setBackgroundColor(DISABLED_GREY);
            } else {
                // Both margins are enabled
                startMarginIndicator.setBackgroundColor(ENABLED_GREY);
                endMarginIndicator.setBackgroundColor(ENABLED_GREY);
            }
        } else if (progress < totalLength - endMargin) {
            // First margin is passed
            startMarginIndicator.setBackgroundColor(ENABLED_BLUE);
            // Second margin is disabled
            if (bufferedPosition < totalLength - endMargin) {
                endMarginIndicator.setBackgroundColor(DISABLED_GREY);
            } else {
                // Buffer is long enough : the second margin is enabled
                endMarginIndicator.setBackgroundColor(ENABLED_GREY);
            }
        } else {
            // Second margin is passed
            startMarginIndicator.setBackgroundColor(ENABLED_BLUE);
            endMarginIndicator.setBackgroundColor(ENABLED_BLUE);
        }
    }

    /**
     * @return the current position
     */
    public final int getProgress() {
        return seekBar.getProgress();
    }

    /**
     * Compute the time at a specified offset.
     *
     * @param millis the position in milliseconds
     * @param timeOffset the time offset in milliseconds
     * @return the formatted time
     */
    public final String formatTimeAt(int millis, int timeOffset) {
        // Maps a bar position to clock time. With startTime 20:00, startMargin 5 min, millis
        // 600,000 and offset 0, this gives 20:05.
        return TimeFormatter.formatTime(Long.valueOf(startTime - startMargin + millis + timeOffset));
    }

    /**
     * Specify the position to set.
     *
     * @param progress the position in milliseconds
     */
    public final void setProgress(int progress) {
        seekBar.setProgress(progress);
        updateIndicatorColors();
    }

    /**
     * Set the time range with margins.
     *
     * @param startTime the start time of the stream in milliseconds
     * @param endTime the end time of the stream in milliseconds
     * @param startMargin the start margin to substract from the start time
     * @param endMargin the end margin to add to the end time
     */
    public final void setTimeRange(long startTime, long endTime, int startMargin, int endMargin) {
        // Zeroing these makes the next updateBuffered call take its value as a fresh baseline
        // instead of extrapolating from the previous range.
        lastUpdateTime = 0;
        secondaryBase = 0;

        this.startTime = startTime;
        this.endTime = endTime;
        duration = (int) (endTime - startTime);
        this.startMargin = startMargin;
        this.endMargin = endMargin;

        // Example: a 60 min program (3,600,000 ms) with a 5 min margin on each side gives a
        // maximum of 4,200,000.
        totalLength = duration + this.startMargin + this.endMargin;

        // Set maximum progress value of the SeekBar
        seekBar.setMax(totalLength);

        // Update time indicators content
        durationView.setText(DurationFormatter.formatDuration(totalLength));
        programStartIndicator.setText(TimeFormatter.formatTime(Long.valueOf(this.startTime)));
        programEndIndicator.setText(TimeFormatter.formatTime(Long.valueOf(this.endTime)));
    }

    /**
     * Register an {@link android.widget.SeekBar.OnSeekBarChangeListener}.
     *
     * @param seekListener the listener to register
     */
    public final void setSeekListener(SeekBar.OnSeekBarChangeListener seekListener) {
        seekBar.setOnSeekBarChangeListener(seekListener);
    }

    /**
     * Set the text on top of the seek bar indicating the position.
     *
     * @param positionText the text to display
     */
    public final void setPositionText(String positionText) {
        positionView.setText(positionText);
    }

    /**
     * @param enabled <code>true</code> if the seek bar can be moved ; <code>false</code> else.
     */
    public final void setSeekEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
    }

    /**
     * @return the current buffered position minus 30 seconds.
     */
    public final int getTimeshiftPosition() {
        // Targets a point 30,000 ms behind the estimated buffer edge.
        return currentBufferedPosition() - 30000;
    }

    /**
     * Specify the duration that has been currently buffered.
     *
     * @param secondaryProgress the buffer time length in milliseconds
     */
    public final void updateBuffered(int secondaryProgress) {
        // The first report after setTimeRange becomes the baseline as is.
        if (lastUpdateTime == 0) {
            lastUpdateTime = System.currentTimeMillis();
            secondaryBase = secondaryProgress;
        } else {
            int currentBuffered = secondaryBase + (int)(System.currentTimeMillis() - lastUpdateTime);
            // A larger report resets the baseline. A smaller or equal one is replaced by the
            // extrapolated value, so the secondary progress never moves back while time passes.
            if (secondaryProgress > currentBuffered) {
                lastUpdateTime = System.currentTimeMillis();
                secondaryBase = secondaryProgress;
            } else {
                secondaryProgress = currentBuffered;
            }
        }

        seekBar.setSecondaryProgress(secondaryProgress);

        updateIndicatorColors();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Indicator placement is computed only on the first measure. setTimeRange must have set a
        // non-zero totalLength before then, since it is a divisor, and later calls to it do not
        // move the indicators.
        if (!layoutApplied) {
            int paddingLeft = seekBar.getPaddingLeft();
            int paddingRight = seekBar.getPaddingRight();
            int seekBarWidth = seekBar.getMeasuredWidth() - paddingLeft - paddingRight;

            // Update horizontal placement of the start margin indicator
            int paddingStart = startMarginIndicator.getMeasuredWidth();
            RelativeLayout.LayoutParams startMarginIndicatorLayoutParams = (LayoutParams) startMarginIndicator.getLayoutParams();
            // The margin takes a width proportional to the track. For example, 300,000 of
            // 4,200,000 ms on a 1,000 px track gives 71 px, to which the padding and the
            // indicator's own width are added.
            startMarginIndicatorLayoutParams.leftMargin = paddingLeft + startMargin * seekBarWidth / totalLength + paddingStart;

            // Update horizontal placement of the end margin indicator
            int paddingEnd = endMarginIndicator.getMeasuredWidth();
            RelativeLayout.LayoutParams endMarginIndicatorLayoutParams = (LayoutParams) endMarginIndicator.getLayoutParams();
            endMarginIndicatorLayoutParams.rightMargin = paddingRight + endMargin * seekBarWidth / totalLength - paddingEnd;

            // Set before posting, so the follow-up layout neither recomputes the margins nor posts
            // again.
            layoutApplied = true;

            // Request another layout shortly after so that the new margins are applied
            postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                requestLayout();
                            }
                        },
                    100);
        }

    }


}
