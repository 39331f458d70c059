/*
 * Reads the WALL styleable attributes given in XML and pushes each one into the matching setter
 * inherited from CylinderBase, with the base class defaults as fallbacks. Only attributes actually
 * present on the view are visited, so every other property keeps whatever the base constructor
 * set.
 */
package com.welvelia.android.mobiletv.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.wall.CylinderBase;

public class CylinderWall extends CylinderBase {
	
	@SuppressWarnings("unused")
	private static final String TAG = CylinderWall.class.getSimpleName();

	public CylinderWall(final Context context) {
		this(context, null);
	}
	
	public CylinderWall(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CylinderWall(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		// Raised before the setters run and cleared after the loop, so it is true only while
		// attributes are being applied.
		parsingAttributes = true;
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WALL, defStyle, 0);
        
        // getIndexCount counts only the attributes set on this view, and getIndex gives each one's
        // styleable index, which the switch then matches.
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
				
			// Index 14 sets the animated flag and 13 sets curvature; index 12 has no case in this
			// switch, so it is passed over.
			case 14:
				setAnimated(a.getBoolean(attr, defaultAnimated));
				break;
				
			case 13:
				setCurvature(a.getFloat(attr, defaultCurvature));
				break;
			}
        }
        
        parsingAttributes = false;
        // The TypedArray goes back to the framework after the loop and is not read afterward.
        a.recycle();
	}
}
