package com.welvelia.android.tv.root.view.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.root.R;

import java.util.List;

/**
 * Adapter for season spinner
 *
 */
public class SeasonSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Text removed from every title. If it is null, all labels are empty.
     */
    private String seasonPrefix;
    private List<? extends SFRContent> items;
    private Context context;
    private LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        // Like getContentAt, this returns null past the end of the list and does not throw.
        return getContentAt(position);
    }

    /**
     * Default constructor.
     * @param context context
     * @param seasonPrefix season prefix removed from the titles, null gives empty labels
     * @param items items to display
     */
    public SeasonSpinnerAdapter(Context context, String seasonPrefix, List<? extends SFRContent> items) {
        this.context = context;
        this.seasonPrefix = seasonPrefix;
        this.items = items;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Gets the number of available elements.
     *
     * @return number of elements
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Gets the content at a given position.
     *
     * @param position position
     * @return the content at that position
     */
    public SFRContent getContentAt(int position) {
        // A position at or past the end gives null, which renders as an empty label.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final TextView view;

        // Reuse the existing view, if any
        if (convertView != null) {
            // Recycled views are assumed to come from this adapter's TextView layouts.
            view = (TextView) convertView;
        } else {
            // Lazy create view item
            view = (TextView) inflater.inflate(R.layout.tv_season_spinner_item, parent, false);
        }

        String label = formatLabel(getContentAt(position));
        view.setText(label);

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        final TextView view;

        // Reuse the existing view, if any
        if (convertView != null) {
            view = (TextView) convertView;
        } else {
            // Lazy create view item
            view = (TextView) inflater.inflate(R.layout.tv_season_dropdown_spinner_item, parent, false);
        }

        String label = formatLabel(getContentAt(position));
        view.setText(label);

        return view;
    }

    /**
     * Every occurrence of the prefix is removed and then trimmed. For example, prefix "Season" and
     * title "Season 2" give "2". A null prefix, content or title gives "".
     */
    private String formatLabel(SFRContent t) {

        // Replace the season prefix
        return seasonPrefix != null && t != null && t.getTitle() != null ?
            t.getTitle().replace(seasonPrefix,"").trim() : "";
    }
}
