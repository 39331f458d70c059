/*
 * Supplies a list of SFRChannelThematic to an AdapterView, with each row a TextView showing the
 * label in upper case. Counts and ids treat a null list as empty.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.root.R;

import java.util.ArrayList;
import java.util.List;

public class ThematicAdapter extends BaseAdapter {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ThematicAdapter.class);

    private List<SFRChannelThematic> thematics = new ArrayList<>();
    private final Context context;
    private final int itemLayout;

    public ThematicAdapter(Context context) {
        this(context, R.layout.tv_guide_thematic_item);
    }

    public ThematicAdapter(Context context, int layout) {
        this.context = context;
        this.itemLayout = layout;
    }

    /**
     * Replaces the list reference and sends no change notification. A null list is accepted.
     */
    public void setThematics(List<SFRChannelThematic> thematics) {
        this.thematics = thematics;
    }

    /**
     * Uses List.indexOf, so matching follows SFRChannelThematic.equals. Returns -1 for a null
     * argument, a null list or no match.
     */
    public int indexOf(SFRChannelThematic thematic) {
        int index = -1;
        if(thematic != null && thematics != null) {
            index = thematics.indexOf(thematic);
        }
        return index;
    }

    /**
     * The probe thematic has only its label set, so a match depends on SFRChannelThematic equality
     * accepting such a thematic.
     */
    public int indexOfName(String thematic) {
        return indexOf(SFRChannelThematic.newBuilder().setLabel(thematic).build());
    }

    @Override
    public int getCount() {
        return thematics != null ? thematics.size() : 0;
    }

    public SFRChannelThematic getThematic(int position) {
        SFRChannelThematic thematic = null;
        if(thematics != null) {
            // Out-of-range positions throw from List.get.
            thematic = thematics.get(position);
        }
        return thematic;
    }

    @Override
    public Object getItem(int position) {
        return getThematic(position);
    }

    @Override
    public long getItemId(int position) {
        long itemId = -1;
        if(thematics != null) {
            // The id is the thematic's hashCode, so equal thematics share an id; it is -1 when the
            // list is null.
            itemId = thematics.get(position).hashCode();
        }
        return itemId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView text;

        if(convertView == null) {
            // Create the view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The item layout's root must be a TextView because of this cast. Recycled views are
            // reused as they are.
            text = (TextView) inflater.inflate(itemLayout, parent, false);
        } else {
            text = (TextView) convertView;
        }

        SFRChannelThematic thematic = getThematic(position);

        if(thematic != null) {
            // toUpperCase uses the default locale, and a null entry shows as empty text.
            text.setText(thematic.getLabel().toUpperCase());
        } else {
            text.setText("");
        }

        return text;
    }

}
