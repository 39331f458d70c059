package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.tv.root.R;
import com.welvelia.android.upnp.service.ServiceSession;
import com.welvelia.android.upnp.service.model.ServiceMetadata;

/**
 * UPnP Section Buckets adapter
 */
public class SectionBucketAdapter extends MediaItemAdapter {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SectionBucketAdapter.class);

    /**
     * Constructor
     *
     * @param context  context
     * @param session  session
     * @param listener click listener
     */
    public SectionBucketAdapter(final Context context, final ServiceSession session, final MediaClickListener listener) {
        super(context, session, listener);
    }

    /**
     * <p> Create a new {@link MediaViewHolder} for the specified type</p>
     *
     * @param viewGroup view group
     * @param type      type
     * @return a new {@link MediaViewHolder}
     */
    public MediaViewHolder createSectionViewHolder(ViewGroup viewGroup, int type) {

        // The view type must be a MediaType ordinal; any other value throws
        // ArrayIndexOutOfBoundsException.
        MediaType mediaType = MediaType.values()[type];

        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.tv_bucket_with_section_item, viewGroup, false);
        return new MediaViewHolder(v, mediaType);
    }

    /**
     * <p> Bind the specified view holder at the specified position</p>
     *
     * @param viewHolder view holder
     * @param position   position
     */
    public void bindSectionViewHolder(MediaViewHolder viewHolder, int position) {

        // Every item held by this adapter must be a ServiceMetadata, or this cast fails.
        ServiceMetadata item = (ServiceMetadata) items.get(position);

        // Set subtitle
        viewHolder.subtitle.setText(item.getNamespace());
        TextView scheduleView = viewHolder.scheduleView;

        // A null child count leaves the schedule text as it is, the same as a count of zero.
        if (item.getDefinition().priority != null) {
            int childCount = item.getDefinition().priority;
            // One child uses the singular string; any larger count uses the plural string with the
            // number, e.g. 7 gives upnp_elements with 7.
            switch (childCount) {
                case 0:
                    // No children: leave the text untouched
                    break;
                case 1:
                    scheduleView.setText(context.getString(R.string.upnp_element,
                            Integer.valueOf(1)));
                    break;
                default:
                    scheduleView.setText(context.getString(R.string.upnp_elements,
                            Integer.valueOf(childCount)));
                    break;
            }
        }

        // The shared media binding runs after the section-specific fields are set.
        bindMediaViewHolder(item, viewHolder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createSectionViewHolder(viewGroup, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindSectionViewHolder((MediaViewHolder) viewHolder, position);
    }
}
