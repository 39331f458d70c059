/*
 * Fills an information panel for one content item with rows for season, episode, year, genre,
 * people by role and review. Each row is added only when its value is present. bind removes old
 * rows and hides the panel first, so a recycled holder shows nothing from an earlier item.
 * populatePanel then shows the panel only when it has added a row other than a TV option title,
 * and picks a singular or plural heading from the total row count.
 */
package com.welvelia.android.tv.root.view.widget.detail;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.CastRoleFilter;
import com.welvelia.android.tv.root.view.widget.ContentInformationPanelLayout;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state beyond the bound content and two views, so every bind rebuilds the panel from
 * scratch.
 */
public class InformationPanelViewHolder extends RecyclerView.ViewHolder {

    private static final Logger LOG = LoggerFactory.getLogger(InformationPanelViewHolder.class);

    private SFRContent content;
    private TextView titleView;
    private ContentInformationPanelLayout panelLayout;

    public InformationPanelViewHolder(View itemView) {
        super(itemView);
        this.titleView = (TextView) itemView.findViewById(R.id.information_panel_title);
        this.panelLayout = (ContentInformationPanelLayout) itemView.findViewById(R.id.information_panel_content);
        clearPanel();
    }

    /**
     * Clearing happens even for null content, which leaves an empty, hidden panel.
     */
    public void bind(SFRContent content) {
        clearPanel();
        this.content = content;
        if (this.content != null) {
            populatePanel();
        }
    }

    private void clearPanel() {
        panelLayout.removeAllViews();
        setPanelVisible(false);
    }

    private void populatePanel() {
        // hasValidInformation decides visibility and count decides the heading. They differ only
        // for the TV option title, which counts as a row but cannot make the panel visible by
        // itself.
        boolean hasValidInformation = false;
        Integer count = 0;
        if (content instanceof SFREpgProgram) {
            SFREpgProgram program = ((SFREpgProgram) content);
            // For EPG programs, addSeason gets getChannelNumber() and addEpisode gets
            // getSortOrder() with getDisplayIndex(). Each row is added only when its value is
            // positive.
            if (program.getChannelNumber() > 0) {
                panelLayout.addSeason(program.getChannelNumber());
                hasValidInformation = true;
                count++;
            }
            if (program.getSortOrder() > 0) {
                panelLayout.addEpisode(program.getSortOrder(), program.getDisplayIndex());
                hasValidInformation = true;
                count++;
            }
        }
        if (content.getYear() != null && content.getYear() > 0) {
            panelLayout.addYear(content.getYear());
            hasValidInformation = true;
            count++;
        }
        if (!TextUtils.isEmpty(content.getGenre())) {
            panelLayout.addGenre(content.getGenre());
            hasValidInformation = true;
            count++;
        }
        // People rows apply to every type except PACK vod items. Directors are added for all of
        // those types, while presenters, commentators, scenarists and musicians are added for EPG
        // programs only. A SFRTvOption reaches the title branch only when it has no people.
        if (content.getPeople() != null && (!(this.content instanceof SFRVodItem) || ((SFRVodItem) this.content).getType() != VodTypes.OfferType.PACK)) {
            List<ServiceInfo2> directors = CastRoleFilter.filterDirectors(content.getPeople());
            if (!directors.isEmpty()) {
                panelLayout.addDirectors(directors);
                hasValidInformation = true;
                count++;
            }
            if (this.content instanceof SFREpgProgram) {
                List<ServiceInfo2> animators = CastRoleFilter.filterPresenters(content.getPeople());
                if (!animators.isEmpty()) {
                    panelLayout.addPresenters(animators);
                    hasValidInformation = true;
                    count++;
                }
            }

            if (this.content instanceof SFREpgProgram) {
                List<ServiceInfo2> commentators = CastRoleFilter.filterCommentators(content.getPeople());
                if (!commentators.isEmpty()) {
                    panelLayout.addCommentators(commentators);
                    hasValidInformation = true;
                    count++;
                }
            }

            if (this.content instanceof SFREpgProgram) {
                List<ServiceInfo2> scenarists = CastRoleFilter.filterScenarists(content.getPeople());
                if (!scenarists.isEmpty()) {
                    panelLayout.addScenario(scenarists);
                    hasValidInformation = true;
                    count++;
                }
            }

            if (this.content instanceof SFREpgProgram) {
                List<ServiceInfo2> musicians = CastRoleFilter.filterMusicians(content.getPeople());
                if (!musicians.isEmpty()) {
                    panelLayout.addSoundtrack(musicians);
                    hasValidInformation = true;
                    count++;
                }
            }
        } else if (this.content instanceof SFRTvOption) {
            SFRTvOption tvOption = (SFRTvOption) this.content;
            if (!TextUtils.isEmpty(tvOption.getTitle())) {
                panelLayout.addTitle(tvOption.getTitle());
                count++;
            }
        }

        if (!TextUtils.isEmpty(content.getReview())) {
            panelLayout.addReview(content.getReview());
            hasValidInformation = true;
            count++;
        }

        // Example: a year and a genre give a count of 2 and the plural heading, while a review
        // alone gives 1 and the singular heading.
        if (count > 1) {
            titleView.setText(R.string.tv_detailed_content_other_information_link);
        } else {
            titleView.setText(R.string.tv_detailed_content_one_information_link);
        }

        // A TV option with only a title reaches count 1 but stays hidden.
        if (hasValidInformation) {
            setPanelVisible(true);
        }
    }

    private void setPanelVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);

        panelLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
