package com.welvelia.android.widget;

import android.widget.ExpandableListView;

/**
 * Keeps one group of the list expanded: expanding a group collapses the others, then the listener
 * set on the list is told.
 */
class ExpandListenerDelegate implements ExpandableListView.OnGroupExpandListener {

	private final ExpandableListView list;

	ExpandableListView.OnGroupExpandListener listener;

	ExpandListenerDelegate( ExpandableListView list )
	{
		this.list = list;
	}

	@Override
	public void onGroupExpand( int groupPosition )
	{
		int count = list.getExpandableListAdapter() != null ? list.getExpandableListAdapter().getGroupCount() : 0;
		for ( int i = 0; i < count; i++ ) {
			if ( i != groupPosition ) {
				list.collapseGroup( i );
			}
		}
		if ( listener != null ) {
			listener.onGroupExpand( groupPosition );
		}
	}
}
