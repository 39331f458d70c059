/*
 * Shows up to three download qualities of an OTG content in a RecyclerView. The constructor sorts
 * the content's quality list by pixel level and picks the lowest, middle and highest entries.
 * Binding labels each row by its position and shows a required-storage subtitle. A click on a row
 * reports that quality to the listener given to setListener. The qualities list is fixed at
 * construction, and it stays null when the content or its quality list is null.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.StorageHelper;
import com.welvelia.android.tv.root.view.widget.ContentActionView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <p> Quality view adapter</p>
 */
public class QualityAdapter extends RecyclerView.Adapter {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(QualityAdapter.class);

    /**
     * Context
     */
    private final Context context;

    /**
     * OTG Content
     */
    OTGContent content;

    /**
     * Qualities
     */
    private List<OTGQuality> qualities;

    /**
     * Adapter listener
     */
    private OnQualitySelectedListener listener;

    /**
     * Constructor
     */
    public QualityAdapter(Context context, OTGContent content) {

        this.context = context;
        // Kept for its local URI, which binding uses to query free storage.
        this.content = content;

        if (this.content != null && this.content.getQualities() != null) {
            // Sort by quality order
            Collections.sort(this.content.getQualities(), new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareQualities((OTGQuality) lhs, (OTGQuality) rhs);
                }

                public int compareQualities(OTGQuality lhs, OTGQuality rhs) {
                    // Sorts ascending by pixel level. Equal levels compare as 0 and keep their
                    // relative order, since the sort is stable.
                    return lhs.getPixelQuality().getLevel() < rhs.getPixelQuality().getLevel() ? -1
                            : (lhs.getPixelQuality().getLevel() > rhs.getPixelQuality().getLevel() ? 1 : 0);
                }
            });

            // Display only 3 qualities : min, middle, max
            qualities = new ArrayList<>(3);
            // With 5 sorted qualities the picks are indices 0, 5/2 = 2 and 4. With 4 they are 0, 2
            // and 3. With 3 or fewer, all are kept in sorted order.
            if (this.content.getQualities().size() > 3) {
                qualities.add(this.content.getQualities().get(0));
                qualities.add(this.content.getQualities().get(this.content.getQualities().size() / 2));
                qualities.add(this.content.getQualities().get(this.content.getQualities().size() - 1));
            } else {
                qualities.addAll(this.content.getQualities());
            }
        }
    }

    /**
     * Set listener
     *
     * @param listener listener
     */
    public void setListener(final OnQualitySelectedListener listener) {
        // The listener is read at click time, so it can be set after rows are bound.
        this.listener = listener;
    }

    /**
     * <p> Create a new {@link QualityViewHolder} for the specified type</p>
     *
     * @param viewGroup view group
     * @param type      type
     * @return a new {@link QualityViewHolder}
     */
    public QualityViewHolder createQualityViewHolder(ViewGroup viewGroup, int type) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.tv_otg_quality_item, viewGroup, false);
        return new QualityViewHolder(v);
    }

    /**
     * <p> Bind the specified view holder at the specified position</p>
     *
     * @param viewHolder view holder
     * @param position   position
     */
    public void bindQualityViewHolder(QualityViewHolder viewHolder, int position) {
        if (viewHolder != null) {
            OTGQuality otgQuality = getQuality(position);
            if (otgQuality != null && viewHolder.qualityView != null) {
                StringBuffer sb = new StringBuffer();
                // The label depends on the row position, not on the quality itself: 0 is minimum,
                // 1 is standard, and any later row is maximum. With two qualities the rows read
                // minimum and standard.
                switch (position) {
                    case 0:
                        sb.append(context.getString(R.string.tv_detailed_content_video_quality_minimum));
                        break;
                    case 1:
                        sb.append(context.getString(R.string.tv_detailed_content_video_quality_standard));
                        break;
                    default:
                        sb.append(context.getString(R.string.tv_detailed_content_video_quality_maximum));
                        break;
                }
                viewHolder.qualityView.setTitle(sb.toString());

                // Compute storage requirements and availability
                double bitrate = 0;
                double available = 0;
                // An exception from the bitrate lookup or the storage query, such as a bad local
                // URI, leaves available at 0, which hides the subtitle. A failure in getBitrate
                // also leaves bitrate at 0.
                try {
                    bitrate = otgQuality.getBitrate();
                    available = StorageHelper.getAvailableBytes(Uri.parse(content.getLocalUri()));
                } catch (Exception e) {
                    available = 0;
                }
                // The subtitle needs both a positive bitrate and positive free space. Free space
                // only decides whether it is shown; the formatted value is the bitrate.
                if (bitrate > 0 && available > 0) {
                    viewHolder.qualityView.setSubtitle(
                            context.getString(R.string.tv_detailed_content_required_storage)
                                    + " " + StorageHelper.formatSizeLong((long) bitrate));
                } else {
                    // Cleared explicitly because view holders are reused and may still carry
                    // another row's text.
                    viewHolder.qualityView.setSubtitle("");
                }
            }
        }
    }

    @Override
    public QualityViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createQualityViewHolder(viewGroup, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindQualityViewHolder((QualityViewHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        // Returns zero when the constructor left qualities null, so binding and getQuality are
        // never reached for such content.
        return qualities != null ? qualities.size() : 0;
    }

    /**
     * <p> Return the {@link OTGQuality} at the specified position</p>
     *
     * @param position position
     * @return the associated {@link OTGQuality}
     */
    public OTGQuality getQuality(int position) {
        return qualities.get(position);
    }

    /**
     * <p> Quality listener</p>
     */
    public interface OnQualitySelectedListener {
        void onQualitySelected(OTGQuality quality);
    }

    /**
     * <p> View holder</p>
     */
    public class QualityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ContentActionView qualityView;

        public QualityViewHolder(View itemView) {
            super(itemView);
            qualityView = (ContentActionView) itemView.findViewById(R.id.action_select_quality);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION while the holder is being removed or the
            // adapter is updating; such clicks are ignored.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onQualitySelected(getQuality(position));
            }
        }
    }
}
