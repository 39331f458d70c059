/*
 * Shows the remote's navigation pages in a snapping scroll view whose own touch handling is
 * switched off. populateItems picks the pages from the input flags and the decoder type and hands
 * them to setPages.
 */
package com.welvelia.android.mobiletv.rc.view.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvelia.android.mobiletv.data.model.DecoderType;
import com.welvelia.android.mobiletv.rc.view.SnappingScrollView;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends SnappingScrollView
{
    public NavigationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);
    }

    public final void populateItems(final boolean useButton,
                                    final boolean useGesture,
                                    final DecoderType type,
                                    final ExtraNavigationItem.NavigationListener listener)
    {
        List<View> items = new ArrayList<View>();

        // Gesture mode yields one page and never adds the extra page; otherwise the basic page
        // comes first, followed by the extra page only when NavigationItemRules allows it for this
        // type.
        if (useGesture) {
            GestureNavigationItem view = new GestureNavigationItem(getContext(), useButton, type, listener);
            getContext();

            items.add(view);
        } else {
            BasicNavigationItem basic = new BasicNavigationItem(getContext(), useButton, type);
            getContext();
            items.add(basic);

            //Extra navigation item on demand
            if (ExtraNavigationItem.NavigationItemRules.hasExtraItem(type)) {
                ExtraNavigationItem extra = new ExtraNavigationItem(getContext(), type, listener);
                getContext();
                items.add(extra);
            }
        }

        //Setting the pages
        setPages(items);
    }

    /**
     * With both handlers returning false, this view neither takes touches from its children nor
     * consumes any itself, so touches go to the page content.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return false;
    }
}
