/*
 * Builds a vertical panel of label and value rows that describe a piece of content. Each public
 * add method turns its input into a value string, picks a localized label and hands both to
 * addInformationRow, which inflates one row and appends it. Rows therefore appear in call order,
 * and calling a method twice adds a second row. The list-based methods join each entry's real name
 * with commas, and the director, presenter and commentator methods choose a singular or plural
 * label from the list size.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.root.R;

import java.util.List;

public class ContentInformationPanelLayout extends LinearLayout {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ContentInformationPanelLayout.class);

    /**
     * Each constructor forces vertical orientation, overriding any orientation from XML, so the
     * rows stack from top to bottom.
     */
    public ContentInformationPanelLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ContentInformationPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public ContentInformationPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void addYear(Integer year) {
        addInformationRow(getContext().getString(R.string.tv_detailed_content_information_year), Integer.toString(year));
    }

    public void addTitle(String title) {
        addInformationRow(getContext().getString(R.string.tv_detailed_content_information_title), title);
    }

    /**
     * The total is appended only when it is present and not smaller than the number: 3 and 10 give
     * "3 / 10", while 3 and 2, or 3 and null, give "3".
     */
    public void addEpisode(Integer episodeNumber, Integer episodeCount) {
        String episodeText = Integer.toString(episodeNumber);
        if (episodeCount != null && episodeCount >= episodeNumber) {
            episodeText += " / " + Integer.toString(episodeCount);
        }

        addInformationRow(getContext().getString(R.string.tv_detailed_content_information_episode), episodeText);
    }

    public void addSeason(Integer season) {
        addInformationRow(getContext().getString(R.string.tv_detailed_content_information_season), Integer.toString(season));
    }

    public void addGenre(String genre) {
        addInformationRow(getContext().getString(R.string.tv_detailed_content_information_genre), genre);
    }

    public void addReview(String description) {
        addInformationRow(getContext().getString(R.string.tv_detailed_content_information_review), description);
    }

    /**
     * Names are joined with ", ", so [A, B, C] gives "A, B, C". The separator test looks at the
     * text built so far, so an empty first name suppresses the next comma: ["", B] gives "B". An
     * empty list still adds a row, with an empty value.
     */
    public void addSoundtrack(List<ServiceInfo2> list) {

        String soundtrack = "";
        for (ServiceInfo2 serviceInfo : list) {
            if (!TextUtils.isEmpty(soundtrack)) {
                soundtrack += ", ";
            }
            soundtrack += serviceInfo.getRealName();
        }

        addInformationRow(getContext().getString(R.string.tv_detailed_content_information_soundtrack), soundtrack);
    }

    /**
     * Uses the same joining as addSoundtrack, under the scenario label.
     */
    public void addScenario(List<ServiceInfo2> list) {

        String soundtrack = "";
        for (ServiceInfo2 serviceInfo : list) {
            if (!TextUtils.isEmpty(soundtrack)) {
                soundtrack += ", ";
            }
            soundtrack += serviceInfo.getRealName();
        }

        addInformationRow(getContext().getString(R.string.tv_detailed_content_information_scenario), soundtrack);
    }

    public void addDirectors(List<ServiceInfo2> list) {

        String directors = "";
        for (ServiceInfo2 serviceInfo : list) {
            if (!TextUtils.isEmpty(directors)) {
                directors += ", ";
            }
            directors += serviceInfo.getRealName();
        }

        // The label's plural form is chosen from the number of list entries, which counts entries
        // whose names are empty.
        addInformationRow(getContext().getResources().getQuantityString(R.plurals.tv_detailed_content_information_directors, list.size()), directors);
    }

    public void addPresenters(List<ServiceInfo2> list) {
        String presenter = "";
        for (ServiceInfo2 serviceInfo : list) {
            if (!TextUtils.isEmpty(presenter)) {
                presenter += ", ";
            }
            presenter += serviceInfo.getRealName();
        }

        addInformationRow(getContext().getResources().getQuantityString(R.plurals.tv_detailed_content_information_presenters, list.size()), presenter);
    }

    public void addCommentators(List<ServiceInfo2> list) {
        String commentators = "";
        for (ServiceInfo2 serviceInfo : list) {
            if (!TextUtils.isEmpty(commentators)) {
                commentators += ", ";
            }
            commentators += serviceInfo.getRealName();
        }

        addInformationRow(getContext().getResources().getQuantityString(R.plurals.tv_detailed_content_information_commentators, list.size()), commentators);
    }


    /**
     * Inflating with this view as parent but without attaching gives the row LinearLayout params;
     * addView then replaces them with full width and wrapped height.
     */
    private void addInformationRow(String title, String description) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View informationRow = inflater.inflate(R.layout.tv_detailed_content_information_view, this, false);

        ((TextView)informationRow.findViewById(R.id.information_title)).setText(title);
        ((TextView)informationRow.findViewById(R.id.information_description)).setText(description);

        addView(informationRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

}
