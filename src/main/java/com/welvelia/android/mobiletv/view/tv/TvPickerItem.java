package com.welvelia.android.mobiletv.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.util.FontHelper;

/**
 * Building block for a picker item.
 */
public class TvPickerItem extends RelativeLayout implements Checkable {
    
    /** Shared empty String. */
    protected static final String EMPTY = "";
    /** Check icon. */
    protected final ImageView checkIcon;
    /** Title view. */
    protected final TextView titleView;
    /** HQ badge. */
    protected final TextView hqBadge;
    /** Internal checked state. */
    private boolean checked;
    
    /** Constructs an instance of a TvPickerItem associated to a context. */
    public TvPickerItem(final Context context) {
        this(context, null, 0);
    }
    
    /** Constructs an instance of a TvPickerItem associated to a context and a set of attributes. */
    public TvPickerItem(final Context context, final AttributeSet attr) {
        this(context, attr, 0);
    }
    
    /** Constructs an instance of a TvPickerItem associated to a context, a set of attributes and a style. */
    public TvPickerItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Attaching to this item makes the layout's views its children, which the lookups below
        // rely on.
        LayoutInflater.from(context).inflate(R.layout.tv_picker_item, this, true);
        this.checkIcon = (ImageView) this.findViewById(R.id.tv_picker_item_check);
        this.titleView = (TextView) this.findViewById(R.id.tv_picker_item_text);
        this.hqBadge = (TextView) this.findViewById(R.id.tv_picker_item_hq);
        FontHelper.applyTitleFont(this.titleView);
        FontHelper.applyBadgeFont(this.hqBadge);
        // INVISIBLE keeps the icon and badge space, so the row does not change size when they
        // appear.
        this.checkIcon.setVisibility(View.INVISIBLE);
        this.hqBadge.setVisibility(View.INVISIBLE);
        this.setBackgroundResource(R.drawable.tv_picker_item_bg);
    }
    
    /** Sets the title text color to white. */
    public final void resetTextColor() {
        // This is opaque white in ARGB.
        this.titleView.setTextColor(0xFFFFFFFF);
    }
    
    /** Sets item title. */
    public final void setTitle(final String title) {
        this.titleView.setText(title);
    }
    
    @Override
    public boolean isChecked() {
        return this.checked;
    }
    
    @Override
    public void setChecked(final boolean b) {
        // The check icon is the only visual sign of the checked state.
        this.checked = b;
        this.checkIcon.setVisibility(this.checked ? View.VISIBLE : View.INVISIBLE);
    }
    
    @Override
    public void toggle() {
        this.setChecked(!this.checked);
    }
    
}
