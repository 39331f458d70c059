/*
 * Shows one vertical list whose adapter is supplied at construction and detached again by release.
 */
package com.welvelia.android.tv.root.view.screen;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubScreen implements ViewProvider {

    private static final Logger LOG = LoggerFactory.getLogger(HubScreen.class);

    private final View rootView;
    private final RecyclerView recyclerView;

    public HubScreen(LayoutInflater inflater, ViewGroup parent, RecyclerView.Adapter adapter) {
        final Context context = inflater.getContext();

        this.rootView = inflater.inflate(R.layout.tv_hub_screen, parent, false);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);

        SystemBarPadding.applyBottomInset(recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View getView() {
        return rootView;
    }

    public void release() {
        // Detaching the adapter drops the RecyclerView's reference to it and its views.
        this.recyclerView.setAdapter(null);
    }
}
