/*
 * Shows an age rating as an optional text label and an optional logo. setCsaRating converts the
 * rating to a level from 1 to 5 through getCsaLevel. getAgeLabel turns that level into text, and
 * the same level is handed to the logo's drawable. A null rating yields no level and hides both
 * views.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.SFRCommonType.AgeRating;
import com.welvelia.android.tv.root.R;

public class CsaView extends LinearLayout {

    private TextView titleView;

    private ImageView logoView;

    public CsaView(Context context) {
        super(context);
        initViews();
    }

    public CsaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CsaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    private void initViews() {
        inflate(getContext(), R.layout.tv_csa_view, this);
        logoView = (ImageView) findViewById(R.id.csa_logo);
        titleView = (TextView) findViewById(R.id.csa_title);
    }

    public void setCsaRating(AgeRating rating) {
        setCsaRating(rating, true, true);
    }

    /**
     * The flags can only hide a view: each view is shown only when its flag is set and a level
     * exists.
     */
    public void setCsaRating(AgeRating rating, boolean showTitle, boolean showImage) {

        Integer level = getCsaLevel(rating);

        if (showTitle && level != null) {
            titleView.setText(getAgeLabel(level));
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // the logo is only shown for restricted ratings
        if (showImage && level != null && level > 1) {
            // Relies on the logo already holding a drawable from the layout; the level is passed
            // to that drawable, e.g. 4 for MOINS_16, so its appearance can follow the rating.
            logoView.getDrawable().setLevel(level);
            logoView.setVisibility(View.VISIBLE);
        } else {
            logoView.setVisibility(View.GONE);
        }
    }

    /**
     * Level 1 uses the any-age string, levels 2 to 5 format one shared string with an age
     * argument, and any other level returns null.
     */
    private String getAgeLabel(int level) {
        String ageTitle = null;

        Context context = getContext();

        switch (level) {
            case 1:
                ageTitle = context.getString(R.string.tv_detailed_content_csa_age_any);
                break;
            case 2:
                ageTitle = context.getString(R.string.tv_detailed_content_csa_age, "10");
                break;
            case 3:
                ageTitle = context.getString(R.string.tv_detailed_content_csa_age, "12");
                break;
            case 4:
                ageTitle = context.getString(R.string.tv_detailed_content_csa_age, "16");
                break;
            case 5:
                ageTitle = context.getString(R.string.tv_detailed_content_csa_age, "18");
                break;
        }

        return ageTitle;
    }

    /**
     * A null rating stays null so that both views get hidden; any enum value not listed falls to
     * level 1, the same as TOUS_PUBLIC.
     */
    private Integer getCsaLevel(AgeRating rating) {
        Integer result = null;
        if (rating != null) {
            switch(rating) {
                case TOUS_PUBLIC:
                    result = 1;
                    break;
                case MOINS_10:
                    result = 2;
                    break;
                case MOINS_12:
                    result = 3;
                    break;
                case MOINS_16:
                    result = 4;
                    break;
                case MOINS_18:
                    result = 5;
                    break;
                default:
                    result = 1;
                    break;
            }
        }

        return result;
    }
}
