/*
 * Lists the services and variables of a service session's descriptor, showing each one as a
 * thumbnail when a path can be found and as a type-specific icon otherwise. The constructor copies
 * both collections into items once and computes a shared icon padding from screen density.
 * getItemViewType marks list variables as IMAGE and everything else as ICON, and the holder uses
 * that type to choose between a progress bar and a padded fit-center icon. Binding loads the
 * thumbnail path through ImageLoader and hides the progress bar on success, and clicks report the
 * item at the holder's layout position.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.upnp.service.ServiceSession;
import com.welvelia.android.upnp.service.model.ServiceMetadata;
import com.welvelia.android.upnp.service.model.ServiceProperty;
import com.welvelia.android.upnp.service.model.info.ServiceBase;
import com.welvelia.android.upnp.service.model.variable.ExtendedVariable;
import com.welvelia.android.upnp.service.model.variable.ListVariable;
import com.welvelia.android.upnp.service.model.variable.TypedVariable;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MediaItemAdapter<T extends Serializable, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {

    private static final Logger LOG = LoggerFactory.getLogger(MediaItemAdapter.class);

    protected enum MediaType {IMAGE, ICON}

    /**
     * Static, so every adapter instance shares one value, and the most recently constructed
     * adapter's density applies to all holders.
     */
    protected static int iconPadding;

    protected Context context;
    protected final List<ServiceMetadata> items = new LinkedList<ServiceMetadata>();

    private MediaClickListener listener;

    public MediaItemAdapter(Context context, ServiceSession serviceSession, MediaClickListener listener) {
        this.context = context;
        // This is 10 dp rounded to pixels. At density 1.5 it gives 15 + 0.5 = 15.5, truncated to
        // 15; at density 2.625 it gives 26.25 + 0.5, truncated to 26.
        iconPadding = (int) (context.getResources().getDisplayMetrics().density * 10 + 0.5f);

        // Services are added first and then variables, so positions follow that order. The list is
        // filled only here.
        items.clear();
        items.addAll(serviceSession.getDescriptor().getServices());
        items.addAll(serviceSession.getDescriptor().getVariables());

        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        final ServiceMetadata item = this.items.get(position);
        // A null item also gets ICON.
        return item != null && item instanceof ListVariable ? MediaType.IMAGE.ordinal() : MediaType.ICON.ordinal();
    }

    protected void bindMediaViewHolder(final ServiceMetadata item, final MediaViewHolder holder) {
        final String url = getMediaThumbnailUrl(item);
        // With no path the progress bar is hidden and an icon is picked by type. ServiceBase is
        // checked first, so an item matching several branches gets the first one that applies.
        if (url == null || TextUtils.isEmpty(url)) {
            if (holder.progress != null) {
                holder.progress.setVisibility(View.GONE);
            }
            if (item instanceof ServiceBase) {
                holder.image.setImageResource(R.drawable.picto_media_folder);
            } else if (item instanceof ListVariable) {
                holder.image.setImageResource(R.drawable.picto_media_img);
            } else if (item instanceof TypedVariable) {
                holder.image.setImageResource(R.drawable.picto_media_video);
            } else if (item instanceof ExtendedVariable) {
                holder.image.setImageResource(R.drawable.picto_media_music);
            } else {
                holder.image.setImageResource(R.drawable.picto_media_fichier_generique);
            }
        } else {
            if (holder.progress != null) {
                holder.progress.setVisibility(View.VISIBLE);
            }
            ImageLoader loader = ImageLoader.getInstance(context);
            // Only success hides the progress bar; onError does nothing.
            loader.loadLocalPath(url).into(holder.image, new ImageLoader.LoadListener() {
                @Override
                public void onSuccess() {
                    if (holder.progress != null) {
                        holder.progress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    private String getMediaThumbnailUrl(ServiceMetadata item) {
        String url = null;
        // For list variables the path is the name of the second property when there are at least
        // two, otherwise the name of the only one. For example, three properties give the name at
        // index 1.
        if (item instanceof ListVariable) {
            List<ServiceProperty> properties = item.getProperties();
            final int size = properties.size();
            if (size > 1) {
                url = properties.get(1).getName();
            } else if (size == 1) {
                url = properties.get(0).getName();
            }
        } else {
            // For other items the first dependency entry is used. An empty string becomes null,
            // and an empty list leaves url as null.
            List<String> thumbnails = item.getDefinition().dependencies;
            if (thumbnails.size() > 0) {
                url = thumbnails.get(0);
                if (TextUtils.isEmpty(url)) {
                    url = null;
                }
            }
        }

        return url;
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder {
        protected final MediaType type;

        protected final ImageView image;
        protected final ProgressBar progress;
        protected final TextView title;
        protected final TextView subtitle;
        protected final TextView scheduleView;

        public MediaViewHolder(final View v, MediaType mediaType) {
            super(v);
            this.type = mediaType;
            this.image = (ImageView) v.findViewById(R.id.tv_epg_image);
            // Only IMAGE holders look up a progress bar. ICON holders get none, which is why
            // binding checks progress for null.
            switch (this.type) {
                case IMAGE:
                    this.progress = (ProgressBar) v.findViewById(R.id.object_image_loading_progressbar);
                    break;
                default:
                    this.progress = null;
                    this.image.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                    this.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
            }
            this.title = (TextView) v.findViewById(R.id.tv_epg_title);
            this.subtitle = (TextView) v.findViewById(R.id.tv_epg_subtitle);
            this.scheduleView = (TextView) v.findViewById(R.id.tv_epg_schedule);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The layout position is read at click time, so the reported item is the one
                    // currently drawn in that slot.
                    MediaItemAdapter.this.listener.onMediaClick(items.get(MediaViewHolder.this.getLayoutPosition()));
                }
            });
        }
    }

    public interface MediaClickListener {
        void onMediaClick(ServiceMetadata mediaItem);
    }

}
