/*
 * Installs one delegate as the list's group-expand listener at construction; listeners set later
 * are handed to that delegate instead of replacing it.
 */
package com.welvelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class SFROneChildExpandableListView extends ExpandableListView
{
	private ExpandListenerDelegate	expandDelegate;


	public SFROneChildExpandableListView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		initDelegate();
	}

	public SFROneChildExpandableListView( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		initDelegate();
	}


	private void initDelegate()
	{
		expandDelegate = new ExpandListenerDelegate( SFROneChildExpandableListView.this );
		// Calls the superclass setter, since this class's override only stores a listener on the
		// delegate and would not register anything.
		super.setOnGroupExpandListener( expandDelegate );
	}


	@Override
	public void setOnGroupExpandListener( OnGroupExpandListener onGroupExpandListener )
	{
		// The registered delegate stays in place; only its listener field changes.
		expandDelegate.listener = onGroupExpandListener;
	}
}
