/*
 * Draws a horizontal bar from three coloured views: black, blue and light grey. The left and right
 * views share the width by layout weight, computed once in the constructor.
 */
package com.welvelia.android.mobiletv.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ProgramProgressBarView extends LinearLayout {
	private final View leftBar;
	private final View progressBar;
	private final View rightBar;
	
	public ProgramProgressBarView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		leftBar = new View(context);
		leftBar.setBackgroundColor(Color.BLACK);
		addView(leftBar);
		
		progressBar = new View(context);
		progressBar.setBackgroundColor(Color.rgb(0, 210, 255));
		addView(progressBar);
		
		rightBar = new View(context);
		rightBar.setBackgroundColor(Color.LTGRAY);
		addView(rightBar);
		
		// Clamping keeps progress within 0 to 1; with the value 0.5 it stays 0.5.
		final float progress = Math.min(Math.max(0.5f, 0f), 1f);
		
		// Poids relatifs des barres gauche et droite selon la progression
		float leftWeight;
		float rightWeight;
		// The larger side gets weight 1 and the other side gets the ratio. For 0.5 the else branch
		// gives left 0.5/0.5 = 1 and right 1, an equal split. For 0.75 the result would be left 1
		// and right 0.25/0.75, about 0.33.
		if (progress > 0.5f) {
			leftWeight = 1;
			rightWeight = (1f - progress) / progress;
		} else {
			leftWeight = progress / (1f - progress);
			rightWeight = 1;
		}
		
		// A width of 0 with a weight lets LinearLayout divide the spare width in proportion to the
		// weights.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		params1.weight = leftWeight;
		leftBar.setLayoutParams(params1);
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
		params2.weight = rightWeight;
		rightBar.setLayoutParams(params2);
	}
}
