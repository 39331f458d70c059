/*
 * Shows a RecyclerView list inside the shared screen layout. It is set up once with a vertical
 * linear layout manager and bottom inset padding. The adapter is supplied by the caller through
 * setAdapter and detached again on release.
 */
package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListScreen extends BaseScreen {

    // Logger
    private static final Logger LOG = LoggerFactory.getLogger(ListScreen.class);

    // Layout contenant la liste
    protected RecyclerView recyclerView = null;

    /**
     * Constructeur de la classe
     */
    public ListScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager presenter) {
        // Passage du contexte
        super(activity, inflater, parent, R.layout.theme_application_screen, presenter);

        // Preparation de la liste
        recyclerView = (RecyclerView) view.findViewById(R.id.theme_application_layout);
        SystemBarPadding.applyBottomInset(recyclerView);
        // A LinearLayoutManager built with only a context lays items out vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // Replaces any previous adapter. A null value empties the list.
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void release() {
        super.release();
        // Detaching the adapter stops it from observing and holding on to this list.
        recyclerView.setAdapter(null);
    }
}
