/*
 * Inflates a two-sided split container and fills it. Each added child goes to the left or right
 * side at slot 0 with full width and height params, and callers get the container back through
 * getView or getSplitView. clearViews empties both sides at once.
 */
package com.welvelia.android.tv.root.view.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.widget.TwoSideSplitViewGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This screen does not do specific operation ; it just contains a split view to wrap other views.</p>
 */
public class SplitScreen implements ViewProvider {
    private static final Logger log = LoggerFactory.getLogger(SplitScreen.class);

    private final TwoSideSplitViewGroup splitView;

    public SplitScreen(LayoutInflater inflater, ViewGroup root) {
        // The inflated root must be a TwoSideSplitViewGroup; attachToRoot is false, so the caller
        // decides where it is added.
        splitView = (TwoSideSplitViewGroup) inflater.inflate(R.layout.tv_compose_split_screen, root, false);
    }

    public ViewGroup getSplitView() {
        return splitView;
    }

    //region Add view
    public void addLeftView(View child) {
        // side 0 places the child on the left; every left child uses slot 0, and the MATCH_PARENT
        // params leave sizing to the split group.
        TwoSideSplitViewGroup.LayoutParams params = new TwoSideSplitViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.side = 0;
        params.slot = 0;
        splitView.addView(child, params);

    }


    public void addRightView(View child) {
        TwoSideSplitViewGroup.LayoutParams params = new TwoSideSplitViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // side 1 is the right-hand side, mirroring addLeftView.
        params.side = 1;
        params.slot = 0;
        splitView.addView(child, params);
    }
    //endregion

    //region Remove views
    public void clearViews() {
        splitView.removeAllViews();

    }

    //endregion


    @Override
    public View getView() {
        return splitView;
    }
}
