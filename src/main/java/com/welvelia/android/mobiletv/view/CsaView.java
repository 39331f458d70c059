/*
 * Shows a rating as a horizontal row of an icon and a text label, both built in the constructor.
 * updateRating maps a numeric code to a label text and an icon level, and setRating is the same
 * call with the label enabled. The label and the icon are toggled separately, so the icon follows
 * the code even when the label is hidden by hasRating being false.
 */
package com.welvelia.android.mobiletv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.util.DimensionUtils;
import com.welvelia.android.mobiletv.util.FontHelper;

/**
 * Vue permettant de représenter un rating de VOD ou un CSA à partir d'un code numérique
 *
 */
public class CsaView extends LinearLayout {
	
	private final ImageView ratingIcon;
	private final TextView ratingText;
	
	public CsaView(final Context context, final AttributeSet attrs) {
		super(context, attrs);		
		
		// Both sizes are converted once at construction: the icon is a square of iconSize, and its
		// right margin separates it from the label.
		final int iconSize = DimensionUtils.dpToPx(context, 20);
		final int margin = DimensionUtils.dpToPx(context, 5);
		
		setGravity(Gravity.CENTER_VERTICAL);
		setOrientation(LinearLayout.HORIZONTAL);
		
		ratingIcon = new ImageView(context);
		ratingIcon.setImageResource(R.drawable.csa_rating);
		
		IconLayoutParams layoutParams = new IconLayoutParams(iconSize, iconSize);
		layoutParams.setMargins(0, 0, margin, 0);		
		addView(ratingIcon, layoutParams);
		
		ratingText = new TextView(context);
		FontHelper.applyFont(ratingText);
		FontHelper.applyStyle(ratingText);
		
		addView(ratingText, new IconLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public final TextView getRatingText() {
		return ratingText;
	}
	
	public final void setRating(final Integer rating) {
		updateRating(rating, true);
	}
	
	/**
	 * Codes 1 to 5 produce labels: 1 gives the any-audience string, while 2, 3, 4 and 5 put 10,
	 * 12, 16 or 18 into the age string. Any other code sets a null text but still leaves the label
	 * visible.
	 */
	public final void updateRating(final Integer rating, final boolean hasRating) {
		if (hasRating && rating != null) {
			final Context context = getContext();
			final String text;
			switch (rating) {
			case 1:
				text = context.getString(R.string.vod_cnc_classification_any);
				break;
			case 2:
				text = StringFormatter.format(context, R.string.vod_cnc_classification_age, new String[] { "10" });
				break;
			case 3:
				text = StringFormatter.format(context, R.string.vod_cnc_classification_age, new String[] { "12" });
				break;
			case 4:
				text = StringFormatter.format(context, R.string.vod_cnc_classification_age, new String[] { "16" });
				break;
			case 5:
				text = StringFormatter.format(context, R.string.vod_cnc_classification_age, new String[] { "18" });
				break;
			default:
				text = null;
				break;
			}
			ratingText.setText(text);
			ratingText.setVisibility(View.VISIBLE);
		} else {
			ratingText.setVisibility(View.GONE);
		}
		
		// Code 1 has a label but no icon. For example, 4 sets the drawable level to 4 and shows
		// the icon, while null, 0 or 1 hide it.
		if (rating == null || rating <= 1) {
			ratingIcon.setVisibility(View.GONE);
		} else {
			ratingIcon.getDrawable().setLevel(rating);
			ratingIcon.setVisibility(View.VISIBLE);
		}
	}
}
