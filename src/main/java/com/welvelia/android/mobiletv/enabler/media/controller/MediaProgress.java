/*
 * Base overlay widget: it inflates media_progress and holds its bar, main label, secondary label
 * and icon for subclasses to use. setValue moves the bar and writes the number as the label;
 * setMax, setLabel and setSecondaryLabel change those parts separately. setTint recolors a single
 * layer of the bar's drawable. Subclasses override setValue or hide the bar to change what is
 * shown.
 */
package com.welvelia.android.mobiletv.enabler.media.controller;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.ui.FontHelper;

public class MediaProgress extends FrameLayout {

    protected final ProgressBar bar;

    protected final TextView label;

    protected final TextView secondaryLabel;

    protected final ImageView icon;

    public MediaProgress(final Context context) {
        this(context, null);
    }

    public MediaProgress(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaProgress(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.media_progress, this);
        bar = (ProgressBar) findViewById(R.id.media_progress_bar);
        label = (TextView) findViewById(R.id.media_progress_field);
        secondaryLabel = (TextView) findViewById(R.id.media_progress_secondary_field);
        icon = (ImageView) findViewById(R.id.media_progress_image);

        FontHelper.applyFont(label);
        FontHelper.applyFont(secondaryLabel);
    }

    public void setValue(final int value) {
        bar.setProgress(value);
        // The label shows the raw value, not a share of max: with max 15 and value 7, it reads
        // "7".
        final String label = Integer.toString(value);
        setLabel(label);
    }

    public final void setLabel(final String label) {
        this.label.setText(label);
    }

    public final void setMax(final int max) {
        bar.setMax(max);
    }

    public final void setSecondaryLabel(final String secondaryLabel) {
        this.secondaryLabel.setText(secondaryLabel);
    }

    /**
     * The bar's progress drawable must be a LayerDrawable with at least three layers, or the cast
     * or index fails. SRC_IN keeps the shape of the layer at index 2 and replaces its color; the
     * other layers are left as they are.
     */
    protected final void setTint(final int color) {
        final Drawable drawable = bar.getProgressDrawable();
        final LayerDrawable layerDrawable = (LayerDrawable) drawable;
        final Drawable progress = layerDrawable.getDrawable(2);
        progress.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
