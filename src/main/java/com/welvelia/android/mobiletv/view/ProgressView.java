/*
 * A ProgressBar whose indeterminate drawable is replaced by the progress_small_rotation resource
 * at construction.
 */
package com.welvelia.android.mobiletv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.welvelia.android.mobiletv.R;

/**
 * Vue permettant d'afficher une roue de chargement
 *
 */
public class ProgressView extends ProgressBar {

	public ProgressView(Context context) {
		// Creation from code goes through the XML constructor with no attributes.
		this(context, null);
	}
	
	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_small_rotation));
	}
}
