package com.welvelia.android.mobiletv.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welvelia.android.core.AndroidVersion;
import com.welvelia.android.mobiletv.R;

/**
 * {@link TvPicker} for cast quality selection.
 * 
 */
public class CastQualityPicker extends TvPicker {

    protected static final String EMPTY_TEXT = "";

    /**
     * Mutable and shared by all pickers. Each picker copies it at construction, so changing it
     * affects only pickers created later.
     */
    public static int defaultQualityLevel = 2;

    private OnCastQualityListener listener;

    private int qualityLevel = defaultQualityLevel;
    
    /**
     * Possible cast quality to propose for selection.
     * 
     */
    public enum CastQuality {
        HD,
        AUTO
    }

    /**
     * Interface used to retrieve choice from user
     * 
     */
    public interface OnCastQualityListener {

        /**
         * Method called when new casting quality has been selected.
         *
         * @param newQuality the cast quality that has been selected by user
         */
        void onCastQualityChanged(CastQuality newQuality);

    }

    public CastQualityPicker(Context context) {
        this(context, null);
    }

    public CastQualityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void addItem(String title, CastQuality quality, int position) {
        CastQualityPickerItem item = new CastQualityPickerItem(getContext());
        item.setTitle(title);
        item.setTag(quality);
        item.setOnClickListener(this.itemClickListener);
        item.setFocusable(true);

        itemContainer.addView(item,
                position,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * Rebuilding drops any selection state, so call updateSelection afterwards to mark the current
     * quality again.
     */
    private void rebuildItems() {
        itemContainer.removeAllViews();
        // Above level 1 the list is HD then AUTO. At level 1 or below, only AUTO is offered.
        if (qualityLevel > 1) {
            addItem(getContext().getString(R.string.cast_live_quality_hd), CastQuality.HD, 0);
            addItem(getContext().getString(R.string.cast_live_quality_auto), CastQuality.AUTO, 1);
        } else {
            addItem(getContext().getString(R.string.cast_live_quality_auto), CastQuality.AUTO, 0);
        }
    }

    @Override
    protected final void populateItems() {
        rebuildItems();
    }
    
    /**
     * Specify the supported casting quality explicitely.
     * @param qualityLevel the supported quality level ; HD is proposed when greater than 1
     */
    public final void setQualityLevel(int qualityLevel) {
        this.qualityLevel = qualityLevel;
        rebuildItems();
    }

    /**
     * Update the casting quality selection.
     * 
     * @param quality the quality to set as selected
     */
    public final void updateSelection(CastQuality quality) {
    	// Items match by tag reference. The selected one is activated (pressed before API 11) and
    	// made non-clickable, and the rest become clickable.
    	for (int i = 0; i < itemContainer.getChildCount(); i++) {
    		CastQualityPickerItem item = (CastQualityPickerItem) itemContainer.getChildAt(i);

    		boolean selected = (quality == item.getTag());

    		// Disable the item if selected
    		if (AndroidVersion.getSdkVersion() >= 11) {
    			item.setActivated(selected);
    		} else {
    			item.setPressed(selected);
    		}
    		item.setClickable(!selected);
    	}
    }
    
    /**
     * Set the listener that will be called when a selection is done in the picker.
     * 
     * @param listener the listener to set
     */
    public final void setOnCastQualityListener(OnCastQualityListener listener) {
        this.listener = listener;
    }

    /**
     * The selection is updated before the listener is notified, and toggle() is called last.
     */
    @Override
    public final void onItemClicked(TvPickerItem item) {
        CastQuality quality = (CastQuality) ((CastQualityPickerItem) item).getTag();
        updateSelection(quality);
        if (listener != null) {
            listener.onCastQualityChanged(quality);
        }
        
        toggle();
    }

}
