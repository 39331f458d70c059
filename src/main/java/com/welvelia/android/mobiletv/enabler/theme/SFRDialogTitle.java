/*
 * Dialog title that first measures normally, then checks whether its last line was ellipsized. If
 * it was, it allows up to two lines at the theme's medium text size and measures again. The
 * constructing context is kept so that text appearance can be read during measuring.
 */
package com.welvelia.android.mobiletv.enabler.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.theme.widget.SFRTextView;

public class SFRDialogTitle extends SFRTextView {
	public static final String EMPTY = "";

	private Context context = null;

	public SFRDialogTitle(Context context) {
		super(context);
		this.context = context;
	}

	public SFRDialogTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public SFRDialogTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Layout layout = getLayout();
		if (layout != null) {
			int lines = layout.getLineCount();
			if (lines > 0) {
				// Ellipsis count of the last laid-out line: a title cut to "Very long channel na…"
				// gives a count above zero and takes the two-line path, while a title that fits
				// gives zero and the first measurement stands.
				int ellipsisCount = layout.getEllipsisCount(lines - 1);
				if (ellipsisCount > 0) {
					// Title is truncated: allow a second line with a medium text size
					setSingleLine(false);
					setMaxLines(2);

					TypedArray a = context.obtainStyledAttributes(null,
							R.styleable.TEXT_APPEARANCE,
							android.R.attr.textAppearanceMedium,
							android.R.style.TextAppearance_Medium);
					int textSize = a.getDimensionPixelSize(0, 0);
					// A size of zero from the lookup leaves the current text size unchanged.
					if (textSize != 0) {
						setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					}
					a.recycle();
					// Measuring again makes the reported size reflect the two-line layout and new
					// text size; without it the parent would receive the single-line measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		}
	}

}
