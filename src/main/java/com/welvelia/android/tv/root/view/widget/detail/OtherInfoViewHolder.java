package com.welvelia.android.tv.root.view.widget.detail;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Other information panel holder
 */
public class OtherInfoViewHolder extends RecyclerView.ViewHolder {
    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(OtherInfoViewHolder.class);
    /**
     * Other information panel title view
     */
    private TextView otherInfoTitle;
    /**
     * Other information text view
     */
    private TextView otherInfo;

    /**
     * Constructor
     *
     * @param parent the view hierarchy of this view holder
     */
    public OtherInfoViewHolder(final View parent) {
        super(parent);
        otherInfoTitle = (TextView) parent.findViewById(R.id.other_information_panel_title);
        otherInfo = (TextView) parent.findViewById(R.id.other_information);
    }

    /**
     * Set the other information to display
     */
    public void setOtherInformation(String otherInfoText) {
        // TextUtils.isEmpty treats null and "" alike, so either one hides both the title and the
        // text.
        if (!TextUtils.isEmpty(otherInfoText)) {
            otherInfo.setText(otherInfoText);
            otherInfo.setVisibility(View.VISIBLE);
            otherInfoTitle.setVisibility(View.VISIBLE);
            // The title text is set again every time the panel is shown. The title and the text
            // are always shown or hidden together.
            otherInfoTitle.setText(R.string.tv_detailed_content_other_information_link);
        }
        else {
            // The old text stays in the view while it is hidden. The next non-empty call replaces
            // it.
            otherInfo.setVisibility(View.GONE);
            otherInfoTitle.setVisibility(View.GONE);
        }

    }
}
