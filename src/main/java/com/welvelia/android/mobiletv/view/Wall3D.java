/*
 * Applies the same attribute pattern to Wall3DBase, handling WALL indices 0 to 12 with 12 as
 * curvature, after first setting two default sizes from the base unitSize. It also exposes
 * getCurvature as a final override.
 */
package com.welvelia.android.mobiletv.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.wall.Wall3DBase;

public class Wall3D extends Wall3DBase {

	public Wall3D(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public Wall3D(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		// Set after super returns, so both scale with unitSize: with a unitSize of 10, spacing is
		// 15 and the depth offset is 0.8.
		DEFAULT_CELL_SPACING = 1.5f * unitSize;
		DEFAULT_CELL_DEPTH_OFFSET = 0.08f * unitSize;
		
		// True only while the loop below applies attributes.
		parsingAttributes = true;
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WALL, defStyle, 0);
        
        // Only attributes present on the view are visited, so unset ones keep their base values.
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
			final int attr = a.getIndex(i);
			
			switch (attr) {				
			case 0:
				setBackgroundColor(a.getColor(attr, defaultBackgroundColor));
				break;
				
			case 1:
				setItemWidth(a.getDimensionPixelSize(attr, defaultItemWidth));
				break;
				
			case 2:
				setItemHeight(a.getDimensionPixelSize(attr, defaultItemHeight));
				break;
				
			case 3:
				setItemSpacing(a.getDimensionPixelSize(attr, defaultItemSpacing));
				break;
				
				
			case 4:
				setItemDepth(a.getDimensionPixelSize(attr, defaultItemDepth));
				break;
				
			case 5:
				setScrollEnabled(a.getBoolean(attr, defaultScrollEnabled));
				break;
				
			case 6:
				setBorderWidth(a.getDimensionPixelSize(attr, defaultBorderWidth));
				break;
				
			case 7:
				setBorderHeight(a.getDimensionPixelSize(attr, defaultBorderHeight));
				break;
				
			case 8:
				setVisibleCount(a.getInt(attr, defaultVisibleCount));
				break;
				
			case 9:
				setMode(a.getInt(attr, defaultMode));
				break;
				
			case 10:
				setSmooth(a.getBoolean(attr, defaultSmooth));
				break;
				
			case 11:
				setReverse(a.getBoolean(attr, defaultReverse));
				break;
				
				
			// Curvature is read as a float, falling back to defaultCurvature.
			case 12:
				setCurvature(a.getFloat(attr, defaultCurvature));
				break;
			}
        }
        
        parsingAttributes = false;
        // Recycled last; the array is not used afterward.
        a.recycle();
	}

	/**
	 * Returns the curvature stored by setCurvature.
	 */
	@Override
	public final float getCurvature() {
		// Delegates unchanged; being final, no subclass can change what it returns.
		return super.getCurvature();
	}
	
}
