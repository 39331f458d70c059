package com.welvelia.android.list2d.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Extended LayoutParams which support 2D lists.
 * 
 */
public class LayoutParams2D extends ViewGroup.LayoutParams {

	/**
     * Whether the view has been recycled.
     */
    boolean recycled;
	
    /** Column position of this item in the currently configured adapter. */
    int column;
    
    /** Row position of this item in the currently configured adapter. */
    int row;
    
    /** The child index. */
    int childIndex;
    
    /**
     * The adapter item id.
     */
    long itemId = -1;
    
    /**
     * The stable item id.
     */
    long stableId = -1;
	
	/**
	 * Instantiates new layout params.
	 *
	 * @param width the width
	 * @param height the height
	 * @param column the column
	 */
	public LayoutParams2D(final int width, final int height, final int column) {
		// row and childIndex start at 0, and itemId and stableId start at -1 until they are set.
		super(width, height);
		
		this.column = column;
	}

	/**
	 * Instantiates new layout params.
	 *
	 * @param c the c
	 * @param attrs the attrs
	 */
	public LayoutParams2D(Context c, AttributeSet attrs) {
		// With this constructor and the next one, column and row stay 0.
		super(c, attrs);
	}

	/**
	 * Instantiates new layout params.
	 *
	 * @param source the source
	 */
	public LayoutParams2D(ViewGroup.LayoutParams source) {
		super(source);
	}	
	
}
