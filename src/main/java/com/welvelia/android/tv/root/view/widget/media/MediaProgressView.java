/*
 * Frame layout that inflates its own progress layout: a bar, a primary and a secondary text line,
 * and an image. updateProgress moves the bar and writes the same number as the primary text. The
 * secondary line is shown or hidden either by the flag passed to showMessage or by whether
 * setSecondaryMsg gets text.
 */
package com.welvelia.android.tv.root.view.widget.media;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.tv.root.R;
import com.welvelia.android.theme.helper.ThemeFontHelper;

public class MediaProgressView extends FrameLayout {
    protected final ProgressBar progressBar;
    protected final TextView primaryText;
    protected final TextView secondaryText;
    protected final ImageView imageView;

    public MediaProgressView(Context context) {
        this(context, null);
    }

    public MediaProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public MediaProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        // Inflating with this view as root attaches the layout's children directly, so the lookups
        // below find them; the layout must contain all four ids.
        LayoutInflater.from(context).inflate(R.layout.media_progress, this);

		progressBar = (ProgressBar) findViewById(R.id.media_progress_bar);
		primaryText = (TextView) findViewById(R.id.media_progress_field);
		secondaryText = (TextView) findViewById(R.id.media_progress_secondary_field);
		imageView = (ImageView) findViewById(R.id.media_progress_image);

        ThemeFontHelper.applyFontIndex(this.primaryText, 0, 0);
        ThemeFontHelper.applyFontIndex(this.secondaryText, 0, 0);
    }
	
	public void showMessage(final String msg, boolean clear_secondary_msg) {
		primaryText.setText(msg);
		// True shows the secondary line and false hides it; its text is left unchanged either way.
		if (clear_secondary_msg) {
            secondaryText.setVisibility(VISIBLE);
        } else {
            secondaryText.setVisibility(GONE);
        }
	}
	
	public void setSecondaryMsg(String msg) {

		// Null or empty text hides the line rather than showing it blank.
		if (TextUtils.isEmpty(msg)) {
            secondaryText.setVisibility(GONE);
		} else {
            secondaryText.setVisibility(VISIBLE);
			secondaryText.setText(msg);
		}

	}
	
	public int getProgress() {
		return progressBar.getProgress();
	}
	
	public void updateProgress(final int new_value, boolean clear_secondary_msg) {
		progressBar.setProgress(new_value);
		// The primary text is the raw value, e.g. 42 becomes "42", not a share of max.
		showMessage(Integer.toString(new_value), clear_secondary_msg);
	}

	public int getMax() {
		return progressBar.getMax();
	}

	public void setMax(int max) {
		progressBar.setMax(max);
	}

    protected void setProgressColor(int color) {
        // Expects a LayerDrawable with at least three layers. SRC_IN recolors layer index 2 while
        // keeping its shape and alpha.
        final LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        final Drawable progressValue = progressDrawable.getDrawable(2);
        progressValue.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

}
