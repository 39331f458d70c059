/*
 * RecyclerView adapter listing promoted applications, each row showing an HTML-formatted name and
 * description, an icon loaded through the image loader and an action button. The RecyclerView
 * callbacks delegate to createItemHolder, bindItem and unbindItem, and the holder, an inner class,
 * reads the adapter's context, list and listener directly. A click on a row's action button looks
 * up the row's current adapter position in the list and passes that item to the
 * ApplicationClickListener.
 */
package com.welvelia.android.theme.common.view.fragment.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.data.PromoteData;
import com.welvelia.android.theme.helper.SystemBarPadding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Adapter for the recycler view listing promoted applications
 */
public class ApplicationListAdapter extends RecyclerView.Adapter {

    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(ApplicationListAdapter.class);

    /** Application context. */
    private Context context;
    /**
     * Items to show; null counts as an empty list, and both binding and clicks index into it by
     * adapter position.
     */
    private List<PromoteData> applications;

    /**
     * May be null, in which case clicks are ignored.
     */
    protected ApplicationClickListener listener = null;

    /**
     * Constructeur.
     */
    public ApplicationListAdapter(Context context, ApplicationClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setApplications(List<PromoteData> applications) {
        this.applications = applications;
    }

    public void setListener(ApplicationClickListener listener) {
        this.listener = listener;
    }

    public ApplicationViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_application_item, parent, false);
        return new ApplicationViewHolder(root);
    }

    public void bindItem(ApplicationViewHolder holder, int position) {
        // position comes from RecyclerView and stays below getItemCount, so this is reached only
        // with a non-null list.
        holder.bind(applications.get(position));
    }

    /**
     * Runs when a row is recycled, so an icon still loading for the old item does not land in the
     * reused view.
     */
    public void unbindItem(ApplicationViewHolder holder) {
        // Cancel pending image load
        ImageLoaderFactory.getInstance(holder.iconView.getContext()).cancelRequest(holder.iconView);
    }

    @Override
    public int getItemCount() {
        return applications == null ? 0 : applications.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ApplicationViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        unbindItem((ApplicationViewHolder) holder);
    }


    /**
     * Three outcomes: compatible and supported shows the open label with its icon, compatible but
     * unsupported hides the button, and incompatible shows the download label with its icon.
     */
    public static void bindAction(TextView action, PromoteData data) {

        if (data.isCompatible) {
            if (!data.isSupported) {
                action.setVisibility(View.GONE);
            } else {
                action.setText(R.string.theme_application_action_open);
                AppCompatDrawableManager manager = AppCompatDrawableManager.get();
                action.setCompoundDrawablesWithIntrinsicBounds(null, null, manager.getDrawable(action.getContext(), R.drawable.theme_application_open), null);
                action.setVisibility(View.VISIBLE);
            }
        } else {

            action.setText(R.string.theme_application_action_download);
            AppCompatDrawableManager manager = AppCompatDrawableManager.get();
            action.setCompoundDrawablesWithIntrinsicBounds(null, null, manager.getDrawable(action.getContext(), R.drawable.theme_download), null);
            action.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Holder for a recycler list item
     */
    public class ApplicationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected final TextView nameView;
        protected final ImageView iconView;
        protected final TextView actionView;

        public ApplicationViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder and reused across binds; only the action button,
            // not the whole row, gets the click listener.
            nameView = (TextView) itemView.findViewById(R.id.theme_help_app_text);
            iconView = (ImageView) itemView.findViewById(R.id.theme_help_app_icon);
            actionView = (TextView) itemView.findViewById(R.id.theme_application_action);

            // Register action
            actionView.setOnClickListener(this);
        }

        public void bind(PromoteData data) {
            // Bind spannable
            String colorCode = SystemBarPadding.toHexColor(ContextCompat.getColor(context, R.color.theme_color_apps_highlight));
            String description = data.getDescription();
            // A null, empty or whitespace-only description selects the short template, which shows
            // the name alone.
            if (description != null && description.trim().length() > 0) {
                nameView.setText(Html.fromHtml(context.getString(R.string.theme_application_text_long, colorCode, data.getName(), description)));
            } else {
                nameView.setText(Html.fromHtml(context.getString(R.string.theme_application_text_short, colorCode, data.getName())));
            }

            // Bind image
            ImageLoaderFactory.getInstance(context)
                    .load(data.getIconUrl())
                    .into(iconView);

            // Bind action
            bindAction(actionView, data);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int position = getAdapterPosition();
                // NO_POSITION comes back when the holder no longer maps to an adapter position,
                // and the click is then dropped.
                if (position != RecyclerView.NO_POSITION) {
                    PromoteData app = applications.get(position);
                    // Null entries in the list are skipped rather than passed to the listener.
                    if (app != null) {
                        listener.onApplicationClick(app);
                    }
                }
            }
        }
    }

    /**
     * Receives the item whose action button was clicked.
     */
    public interface ApplicationClickListener {

        void onApplicationClick(PromoteData data);

    }
}
