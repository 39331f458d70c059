/*
 * A TvPicker that lists the available bandwidth qualities and records the user's choice.
 * populateItems() takes the range from the media stream, or the default range when the stream
 * gives none. It rebuilds the item rows, then marks the current quality as checked and
 * non-clickable. setMediaStream and setQualitySelector each trigger a full rebuild. A click logs a
 * stat, updates the item states, pushes the quality to the QualitySelector, notifies the listener,
 * then calls the inherited toggle().
 */
package com.welvelia.android.mobiletv.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.welvelia.android.core.AndroidVersion;
import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.core.model.BandwidthQualities;
import com.welvelia.android.mobiletv.core.model.MediaStream;
import com.welvelia.android.mobiletv.enabler.media.QualitySelector;

/**
 * Special picker to select the allowed live stream bandwidth among the available qualities.
 *
 */
public class BandwidthPicker extends TvPicker {

    protected static final String EMPTY_TEXT = "";

    /**
     * Interface definition for a callback to be invoked when selected bandwidth has changed.
     */
    public interface OnQualityChangedListener {

        /**
         * Method called when new quality has been selected.
         *
         * @param newQuality the currently selected quality
         */
        void onQualityChanged(BandwidthQualities.Quality newQuality);

    }

    /**
     * May be null. It is notified after the QualitySelector has been updated.
     */
    private OnQualityChangedListener listener;

    /**
     * Supplies the current quality when the stream cannot report one, and receives each quality
     * the user picks.
     */
    private QualitySelector qualitySelector;

    /**
     * When null, the default quality range is listed.
     */
    private MediaStream mediaStream;

    public BandwidthPicker(Context context) {
        this(context, null);
    }

    public BandwidthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Compares qualities by identity with each item's tag. A null quality unchecks every item.
     */
    private void markChecked(BandwidthQualities.Quality quality) {
        // Check the corresponding item
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            // The cast holds because both populateItems methods clear the container before adding
            // only BandwidthPickerItem rows.
            BandwidthPickerItem item = (BandwidthPickerItem) itemContainer.getChildAt(i);
            item.setChecked(quality != null && quality == item.getTag());
        }
    }

    private void populateItems(BandwidthQualities.Quality[] range) {
        itemContainer.removeAllViews();

        for (BandwidthQualities.Quality q: range) {
            // Casts the application context to SFRTVApplication to look up the label, so another
            // application class throws here.
            String title = BandwidthQualities.getLabel((SFRTVApplication) getContext().getApplicationContext(), q);
            BandwidthPickerItem item = new BandwidthPickerItem(getContext());
            item.setTitle(title);
            item.setTag(q);
            item.setOnClickListener(this.itemClickListener);
            item.setFocusable(true);

            // Inserting at index 0 reverses the order: a range {A, B, C} is shown as C, B, A from
            // the top.
            itemContainer.addView(item,
                                  0,
                                  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                LinearLayout.LayoutParams.WRAP_CONTENT));

        }
    }

    /**
     * The selected item is marked activated on API 11 and above, where setActivated exists, or
     * pressed on older versions. It is also made unclickable so it cannot be picked again. All
     * other items are reset to clickable.
     */
    private void updateItemStates(BandwidthQualities.Quality selectedQuality) {
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            BandwidthPickerItem item = (BandwidthPickerItem) itemContainer.getChildAt(i);

            boolean selected = (selectedQuality == item.getTag());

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
     * Items must be rebuilt before they are marked, because markChecked and updateItemStates only
     * walk the children that exist at that point.
     */
    @Override
    protected final void populateItems() {
        BandwidthQualities.Quality[] range = null;
        if (mediaStream != null) {
            range = mediaStream.getQualities();
        }
        // Reached when there is no stream or the stream returns no range. The default range is
        // used only when the application context is SFRTVApplication.
        if (range == null) {
            // Fall back to the default quality range
            if (getContext().getApplicationContext() instanceof SFRTVApplication) {
                MediaStream.StreamType type = MediaStream.StreamType.LIVE;
                range = MediaStream.getDefaultQualities();
            } else {
                new StringBuilder("Application context is not ").append(SFRTVApplication.class.getSimpleName());
            }
        }

        if (mediaStream != null) {

            switch (mediaStream.getProtocol()) {
                case SS:
                    populateItems(range);
                    break;
                default:
                    populateItems(range);
                    break;
            }

        } else {
            // When no stream is specified, use the default list of qualities to populate the view
            populateItems(range);
        }

        // The stream's own current quality takes priority. If getCurrentQuality throws
        // StreamException, the flag stays false and the selector's quality is used instead.
        boolean setChecked = false;
        // Mark the stream's current quality as selected when available
        if (mediaStream != null) {
            try {
                BandwidthQualities.Quality ref = mediaStream.getCurrentQuality();
                markChecked(ref);
                updateItemStates(ref);
                setChecked = true;
            } catch (MediaStream.StreamException e) {
                // Ignore, no quality available
            }
        }
        // With neither a usable stream quality nor a selector, no item is checked and every item
        // stays clickable.
        if (!setChecked && qualitySelector != null) {
            BandwidthQualities.Quality ref = qualitySelector.getQuality();
            updateItemStates(ref);
            markChecked(ref);
        }
    }

    public final void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
        populateItems();
    }

    public final void setQualitySelector(QualitySelector qualitySelector) {
        this.qualitySelector = qualitySelector;
        populateItems();
    }

    /**
     * Set the callback that will be called when selection changes in the picker.
     *
     * @param listener the call back to invoke
     */
    public final void setOnQualityChangedListener(OnQualityChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onItemClicked(TvPickerItem item) {
        // The tag holds the Quality object set in populateItems.
        BandwidthQualities.Quality quality = (BandwidthQualities.Quality) ((BandwidthPickerItem) item).getTag();

        // addStat the event
        Context context = getContext();
        SFRTVApplication application = null;
        // The application is resolved from either an activity or an application context. With any
        // other Context the stat is skipped but the selection still goes ahead.
        if (context instanceof MobileTV) {
            application = ((MobileTV) context).getTvApplication();
        } else if (context instanceof SFRTVApplication) {
            application = (SFRTVApplication) context;
        } else {
            new StringBuilder("Bad context because instance of ").append(context.getClass().getSimpleName())
                    .append(" => Unable to addStat(select_quality)");
        }
        if (application != null) {
            // The stat carries the quality's numeric value, from BandwidthQualities.getValue, as a
            // string.
            application.addStat(20,
                          "select_quality",
                          String.valueOf(BandwidthQualities.getValue(quality))
            );
        }

        // The clicked item becomes unclickable and the others clickable again, before the selector
        // and listener are told.
        updateItemStates(quality);

        if (qualitySelector != null) {
            qualitySelector.setQuality(quality);
        }

        if (listener != null) {
            listener.onQualityChanged(quality);
        }

        // toggle() is called only after the state and both callbacks are updated.
        toggle();
    }

}
