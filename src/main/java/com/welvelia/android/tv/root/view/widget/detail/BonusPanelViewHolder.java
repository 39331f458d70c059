/*
 * Shows a horizontal row of bonuses, with a title, for content that is an SFRVodItem with bonuses;
 * in every other case both the row and the title stay hidden. setContent always hides the panel
 * first and then builds a new SuggestionAdapter from the item's bonuses. A tapped bonus goes to
 * whichever BonusClickListener the field holds when the tap happens.
 */
package com.welvelia.android.tv.root.view.widget.detail;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.vod.SFRVodBonus;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.SuggestionAdapter;

public class BonusPanelViewHolder extends RecyclerView.ViewHolder{
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(BonusPanelViewHolder.class);

    private SFRContent content;
    private BonusClickListener listener;

    private final Context context;
    private final TextView titleView;
    private final RecyclerView bonusList;
    /**
     * Replaced by a new adapter on each bind that finds bonuses.
     */
    private RecyclerView.Adapter adapter;


    public BonusPanelViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        titleView = (TextView) itemView.findViewById(R.id.bonus_panel_title);
        bonusList = (RecyclerView) itemView.findViewById(R.id.bonus_panel_content);
        bonusList.setHasFixedSize(true);
        // Turns off nested scrolling so the horizontal row does not take part in nested scrolling
        // with the screen that contains it.
        bonusList.setNestedScrollingEnabled(false);
        bonusList.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        // Starts hidden until content with bonuses is bound.
        setBonusVisible(false);
    }

    /**
     * May be called before or after setContent, because the click callback reads this field at
     * click time.
     */
    public void setListener(BonusClickListener listener) {
        this.listener = listener;
    }

    public void setContent(SFRContent content) {
        // Hiding first keeps a reused holder from still showing the previous item's bonuses when
        // the new content has none or is null.
        setBonusVisible(false);
        this.content = content;
        if (this.content != null)
            populateBonuses();
    }

    private void populateBonuses(){
        // Content of any other type leaves the panel hidden.
        if (content instanceof SFRVodItem) {
            SFRVodItem item = (SFRVodItem) content;
            if (item.hasBonuses()) {

                adapter = new SuggestionAdapter<SFRVodBonus>(context, item.getBonuses(), new SuggestionAdapter.ItemClickListener<SFRVodBonus>() {
                    @Override
                    public void onItemClick(SFRVodBonus bonus) {
                        // With no listener set, taps are ignored.
                        if (listener != null) {
                            listener.onBonusClick(bonus);
                        }
                    }
                });

                bonusList.setAdapter(adapter);
                setBonusVisible(true);
            }
        }
    }

    private void setBonusVisible(boolean visible) {
        // GONE, not INVISIBLE, so the hidden panel takes no layout space.
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        bonusList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public interface BonusClickListener {
        void onBonusClick(SFRVodBonus bonus);
    }
}
