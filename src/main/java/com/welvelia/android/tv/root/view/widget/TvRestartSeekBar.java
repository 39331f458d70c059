package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.theme.helper.ThemeFontHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Seek bar spanning a program plus the margins before and after it. Secondary progress marks how
 * much is available, and the two indicators are colored from position and availability.
 */
public class TvRestartSeekBar extends RelativeLayout {

	private static final Logger LOG = LoggerFactory.getLogger(TvRestartSeekBar.class);

	public static final int COLOR_GRAY = Color.rgb(174, 174, 174);
	public static final int COLOR_BLUE = Color.rgb(0, 210, 255);

	private final SeekBar seekBar;
	private final View startMarginIndicator;
	private final View endMarginIndicator;
	private final TextView programStartText;
	private final TextView programEndText;

	private int totalDurationMs;
	private int programDurationMs;
	private int startMarginMs;
	private int endMarginMs;
	private long programStartOffset;
	private long programStartMs;
	private long programEndMs;
	private RestartSeekBarListener seekListener;
	private long lastAvailableUpdateTime = 0;
	private int availableBaseDuration = 0;
	private boolean userSeeking = false;
	private boolean marginsApplied = false;

	public TvRestartSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.tv_restart_seekbar, this);

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(internalSeekListener);

		startMarginIndicator = findViewById(R.id.start_margin_indicator);
		endMarginIndicator = findViewById(R.id.end_margin_indicator);

		programStartText = (TextView) findViewById(R.id.program_start_indicator);
		programEndText = (TextView) findViewById(R.id.program_end_indicator);

		ThemeFontHelper.applyFontIndex(programStartText, 0, 0);
		ThemeFontHelper.applyFontIndex(programEndText, 0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Runs only once, so later calls to setProgramTimes do not move the indicators.
		// setProgramTimes must run before the first measure, otherwise totalDurationMs is 0 and
		// the divisions below throw ArithmeticException.
		if (!marginsApplied) {
			// Place the indicators at the program's start and end
			final int paddingLeft = seekBar.getPaddingLeft();
			final int paddingRight = seekBar.getPaddingRight();
			final int seekbarWidthMinusPadding = seekBar.getMeasuredWidth() - paddingLeft - paddingRight;

			// Start offset
			final int startIndicatorWidth = startMarginIndicator.getMeasuredWidth();
			RelativeLayout.LayoutParams startIndicatorLayoutParams = (RelativeLayout.LayoutParams) startMarginIndicator.getLayoutParams();
			// The margin scales with the start margin's share of the whole bar. For example, 1000
			// px usable width with startMarginMs 300,000 and a total of 4,500,000 gives 66 px
			// before padding and indicator width are added. The product is taken before dividing,
			// in long arithmetic.
			startIndicatorLayoutParams.leftMargin = paddingLeft + (int) (((long) seekbarWidthMinusPadding * startMarginMs) / totalDurationMs) + startIndicatorWidth;

			// End offset
			final int endIndicatorWidth = endMarginIndicator.getMeasuredWidth();
			RelativeLayout.LayoutParams endIndicatorLayoutParams = (RelativeLayout.LayoutParams) endMarginIndicator.getLayoutParams();
			endIndicatorLayoutParams.rightMargin = paddingRight + (int) (((long) seekbarWidthMinusPadding * endMarginMs) / totalDurationMs) - endIndicatorWidth;

			// Done once
			marginsApplied = true;

			// Request another layout pass shortly after
			this.postDelayed(new Runnable() {
				@Override
				public void run() {
					TvRestartSeekBar.this.requestLayout();
				}
			}, 100);
		}
	}

	public void setTvRestartSeekBarListener(RestartSeekBarListener listener) {
		seekListener = listener;
	}

	/**
	 * Sets the program start and end times and the margins around them.
	 */
	public void setProgramTimes(int startMarginSeconds, long programStartMs, long programEndMs, int endMarginSeconds) {

		this.programStartOffset = programStartMs - startMarginSeconds;
		this.programStartMs = programStartMs;
		this.programEndMs = programEndMs;

		// Cast to int, so a program longer than Integer.MAX_VALUE ms overflows.
		programDurationMs = (int) (programEndMs - programStartMs);

		this.startMarginMs = startMarginSeconds;
		this.endMarginMs = endMarginSeconds;

		// For example, a 3,600,000 ms program with margins of 300,000 and 600,000 gives a bar
		// maximum of 4,500,000.
		totalDurationMs = programDurationMs + startMarginMs + endMarginMs;

		seekBar.setMax(totalDurationMs);

		programStartText.setText(DateUtils.formatDuration(this.programStartMs));
		programEndText.setText(DateUtils.formatDuration(this.programEndMs));

		// First initialisation of state
		lastAvailableUpdateTime = programStartMs;
		availableBaseDuration = totalDurationMs;
		currentPosition = 0;
	}

	public void setSeekEnabled(boolean enabled) {
		seekBar.setEnabled(enabled);
	}

	/**
	 * Current total duration in milliseconds
	 */
	public int getVideoDurationMs() {
		return totalDurationMs;
	}

	/**
	 * Current position of the seek bar
	 *
	 * @return time in milliseconds
	 */
	public int getCurrentRelativeVideoPosition() {
		return seekBar.getProgress();
	}

	int currentPosition = 0;

	/**
	 * Sets current player progress
	 */
	public void setCurrentRelativeVideoPosition(int positionInProgram) {
		this.currentPosition = positionInProgram;
		// The margin colors depend on the position, so they are refreshed with it.
		seekBar.setProgress(positionInProgram);
		updateMarginColors();
	}

	public void setPlayerDuration(int milliseconds) {
		setAvailableVideoDuration(milliseconds);
	}

	private int getEstimatedAvailableVideoDuration() {
		return availableBaseDuration + (int) (DateUtils.now() - lastAvailableUpdateTime);
	}

	public int getAvailableVideoDuration() {
		return seekBar.getSecondaryProgress();
	}

	public void setAvailableVideoDuration(int milliseconds) {
		// lastAvailableUpdateTime is 0 only before the first update or setProgramTimes; that first
		// value is shown as given.
		if (lastAvailableUpdateTime == 0) {
			lastAvailableUpdateTime = DateUtils.now();
			availableBaseDuration = milliseconds;
		} else {
			// Shows the smaller of the reported value and the estimate (base duration plus time
			// elapsed since lastAvailableUpdateTime); only when the estimate exceeds the report
			// does the clock restart. For example, an estimate of 10,000 ms with a report of 15,000
			// shows 10,000, while a report of 8,000 shows 8,000 and resets the clock.
			int estimatedAvailableDuration = getEstimatedAvailableVideoDuration();
			if (estimatedAvailableDuration > milliseconds) {
				lastAvailableUpdateTime = DateUtils.now();
				availableBaseDuration = milliseconds;
			} else {
				milliseconds = estimatedAvailableDuration;
			}
		}

		seekBar.setSecondaryProgress(milliseconds);
		updateMarginColors();
	}

	/**
	 * The start indicator turns blue once the position reaches startMarginMs, and the end
	 * indicator once it reaches totalDurationMs - endMarginMs. Until then each one is white if the
	 * available progress covers its boundary, and gray otherwise.
	 */
	private void updateMarginColors() {
		// Update margin colors from the current and available positions
		int videoCurrentPos = getCurrentRelativeVideoPosition();
		int availableVideoDuration = getAvailableVideoDuration();

		if (videoCurrentPos < startMarginMs) {
			if (availableVideoDuration < startMarginMs) {
				startMarginIndicator.setBackgroundColor(COLOR_GRAY);
				endMarginIndicator.setBackgroundColor(COLOR_GRAY);
			} else if (availableVideoDuration < (totalDurationMs - endMarginMs)) {
				startMarginIndicator.setBackgroundColor(Color.WHITE);
				endMarginIndicator.setBackgroundColor(COLOR_GRAY);
			} else {
				startMarginIndicator.setBackgroundColor(Color.WHITE);
				endMarginIndicator.setBackgroundColor(Color.WHITE);
			}
		} else {
			if (videoCurrentPos < (totalDurationMs - endMarginMs)) {
				startMarginIndicator.setBackgroundColor(COLOR_BLUE);
				if (availableVideoDuration < (totalDurationMs - endMarginMs)) {
					endMarginIndicator.setBackgroundColor(COLOR_GRAY);
				} else {
					endMarginIndicator.setBackgroundColor(Color.WHITE);
				}
			} else {
				startMarginIndicator.setBackgroundColor(COLOR_BLUE);
				endMarginIndicator.setBackgroundColor(COLOR_BLUE);
			}
		}
	}

	private SeekBar.OnSeekBarChangeListener internalSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Ensure progress is never above the secure seeking duration
			int secureDuration = getSecureVideoDurationForSeeking();
			// Only the reported result is clamped; the thumb stays where it was dragged.
			int securedProgress = Math.max(0, Math.min(seekBar.getProgress(), secureDuration));

			if (seekListener != null) {
				seekListener.onSeekFinished(securedProgress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			userSeeking = true;

			if (seekListener != null) {
				// Reports the bar value together with the last player position; neither value is
				// clamped.
				seekListener.onSeekProgress(seekBar.getProgress(), currentPosition);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && (seekListener != null)) {

				seekListener.onSeekProgress(seekBar.getProgress(), currentPosition);
			}
		}
	};

	/**
	 * For example, 600,000 ms available allows seeking to 540,000; with less than 60,000 available
	 * the limit is negative.
	 */
	public int getSecureVideoDurationForSeeking() {
		// One minute before the available duration
		return getAvailableVideoDuration() - 60000;
	}

	public interface RestartSeekBarListener {
		void onSeekProgress(int seekBarProgress, int seekedProgress);

		void onSeekFinished(int seekedProgress);
	}
}
