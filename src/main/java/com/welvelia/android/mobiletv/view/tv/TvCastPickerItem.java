/*
 * A checkable picker row holding a title, a check icon and an HQ badge. The checked state lives in
 * a boolean field. setChecked stores it and mirrors it in the check icon's visibility, and
 * toggle() flips it through setChecked. The badge starts INVISIBLE and this class never shows it.
 * Subclasses can reach it through the protected field.
 */
package com.welvelia.android.mobiletv.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.util.FontHelper;

/**
 * Specific {@link Checkable} picker item showing a title, a check icon and an HQ badge.
 * 
 */
public class TvCastPickerItem extends RelativeLayout implements Checkable {
    
    protected static final String EMPTY_TEXT = "";

    protected final TextView titleView;
    
    protected final TextView hdBadge;
    
    protected final ImageView checkIcon;

    /**
     * The source of truth for isChecked(). The icon only reflects it, and starts INVISIBLE to
     * match the default false.
     */
    private boolean checked;

    public TvCastPickerItem(Context context) {
        this(context, null);
    }

    public TvCastPickerItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TvCastPickerItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.tv_cast_picker_item, this, true);

        checkIcon = (ImageView) findViewById(R.id.tv_picker_item_check);
        titleView = (TextView) findViewById(R.id.tv_picker_item_text);
        hdBadge = (TextView) findViewById(R.id.tv_picker_item_hq);

        // Set default font
        FontHelper.applySecondaryFont(titleView);
        FontHelper.applyPrimaryFont(hdBadge);

        // INVISIBLE rather than GONE keeps the icon's space, so the title does not shift when the
        // check state changes.
        checkIcon.setVisibility(INVISIBLE);
        hdBadge.setVisibility(INVISIBLE);
        
        setBackgroundResource(R.drawable.tv_picker_item_bg);
    }

    public final void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        this.checkIcon.setVisibility(checked ? VISIBLE : INVISIBLE);
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the icon stays in step with the field.
        setChecked(!this.checked);
    }
    
}
