/*
 * Lists the people credited on a piece of content, either in a horizontal RecyclerView or as a
 * FlowLayout grid of text cells; the constructor fixes which of the two is used. setContent clears
 * the panel, stores the content and renders the credits. In grid mode each person becomes a label
 * (real name plus role or description in parentheses) mapped to the real name, and tapping a cell
 * passes that real name to the CastingClickListener. The title and the active container are always
 * shown or hidden together.
 */
package com.welvelia.android.tv.root.view.widget.detail;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.widget.FlowLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CastingPanelViewHolder extends RecyclerView.ViewHolder {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(CastingPanelViewHolder.class);

    private SFRContent content;
    private CastingClickListener listener;
    private Context context;
    /**
     * Fixed at construction, so only one of the two containers is ever used for a holder.
     */
    private boolean listMode;
    private TextView titleView;
    private RecyclerView contentList;
    private RecyclerView.Adapter adapter;
    private FlowLayout contentGrid;

    public CastingPanelViewHolder(View itemView, Context context, boolean listMode) {
        super(itemView);
        this.context = context;
        this.listMode = listMode;
        titleView = (TextView) itemView.findViewById(R.id.casting_panel_title);
        contentList = (RecyclerView) itemView.findViewById(R.id.casting_panel_content_list);
        contentGrid = (FlowLayout) itemView.findViewById(R.id.casting_panel_content_grid);
        if (listMode) {
            contentList.setHasFixedSize(true);
            contentList.setNestedScrollingEnabled(false);
            contentList.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
            // The unused container is hidden here once; setTitleVisible only touches the active
            // one afterwards.
            contentGrid.setVisibility(View.GONE);
        } else {
            contentList.setVisibility(View.GONE);
        }
        // Starts hidden until content with people is bound.
        clearContent();
    }

    public void setListener(CastingClickListener listener) {
        this.listener = listener;
    }

    public void setContent(SFRContent content) {
        clearContent();
        this.content = content;
        if (this.content != null)
            renderCredits();
    }

    private void clearContent() {
        if (!listMode)
            contentGrid.removeAllViews(); // force recreation
        setTitleVisible(false);
    }

    private void renderCredits() {
        // Packs return after clearContent has already hidden the title, so the panel stays empty
        // and hidden.
        if (content instanceof SFRVodItem && ((SFRVodItem) content).getType() == VodTypes.OfferType.PACK)
            return; // No credits to show

        // Defaults to an empty list, so content without people skips rendering and leaves the
        // title hidden.
        List<ServiceInfo2> people = new ArrayList<ServiceInfo2>();
        if (content.hasPeople()) {
            people = content.getPeople();
        }
        if (!people.isEmpty()) {
            if (listMode) {
                contentList.setAdapter(adapter);
            } else {
                // Fill the grid
                final Map<String, String> castingToDisplay = new LinkedHashMap<String, String>();
                boolean containsDescription = false;

                for (ServiceInfo2 person: people) {
                    // For a person with this function, a localised director suffix replaces any
                    // description, and the text stays large.
                    if (TextUtils.equals(person.getFunction(), "REALISATEUR")) {
                        castingToDisplay.put(person.getRealName() + "\n(" + context.getString(R.string.tv_detailed_content_casting_director) + ")", person.getRealName());
                        containsDescription = true;
                    } else {
                        // The flag becomes true once any director or any non-empty description is
                        // seen. Example: two actors with empty descriptions leave it false, so
                        // every cell uses the small font.
                        containsDescription = containsDescription || !TextUtils.isEmpty(person.getDescription());
                        castingToDisplay.put(person.getRealName()+(!TextUtils.isEmpty(person.getDescription())? "\n(" + person.getDescription() + ")" : ""), person.getRealName());
                    }
                }
                if (!castingToDisplay.isEmpty()) {
                    // Force update
                    renderCastingGrid(contentGrid, castingToDisplay, containsDescription);
                }
            }
            // Shown in both modes whenever the content has at least one person.
            setTitleVisible(true);
        }
    }

    private void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (listMode)
            contentList.setVisibility(visible ? View.VISIBLE : View.GONE);
        else
            contentGrid.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the given container from scratch: one inflated cell per map key, in map order, each
     * with the same text size and a click that reports the key's value.
     */
    public void renderCastingGrid(ViewGroup parent, Map<String, String> data, final boolean largeText) {
        parent.removeAllViews();
        // Inflate layout
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        for (String str : data.keySet()) {
            // attachToRoot is false so the parent's layout params are used and the view is added
            // below, only once.
            View v = layoutInflater.inflate(R.layout.tv_detailed_content_grid_casting_view, parent, false);
            CastingItemHolder holder = new CastingItemHolder(v);
            holder.applyTextSize(largeText);
            holder.bind(str, data.get(str));
            parent.addView(v);
        }
    }

    /**
     * Non-static so each cell's click handler can read the outer listener at click time.
     */
    private class CastingItemHolder{
        public final TextView textView;

        public CastingItemHolder(View itemView) {
            // The inflated cell layout's root must be a TextView, or this cast fails.
            textView = (TextView) itemView;
        }

        public void applyTextSize(boolean largeText){
            // Large text keeps the size from the cell layout. Otherwise the theme's small font is
            // applied in pixel units, since getDimensionPixelSize already returns pixels.
            if(!largeText){
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        textView.getContext().getResources().getDimensionPixelSize(R.dimen.theme_font_small));
            }
        }

        /**
         * The label is what the cell shows; the value is what a tap reports.
         */
        public void bind(String casting, final String value){
            textView.setText(casting);
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onCastingClick(value);
                    }
                }
            });
        }
    }



    public interface CastingClickListener {
        void onCastingClick(String casting);
    }
}
