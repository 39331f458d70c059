/*
 * Builds a screen from one inflated layout holding a grid of shortcuts and a horizontal editorial
 * strip, and hands out its root through getView. The constructor sets up both lists: the strip
 * gets a horizontal snapping grid whose first item takes a different span size, and the shortcut
 * grid is set up by the grid helper with the given span number. Callers then feed the grid through
 * setAdapter, may hide the strip with hideEdito, and call clearAdapters to detach both lists. Only
 * the shortcut grid's scroll state is saved and restored.
 */
package com.welvelia.android.tv.root.view.screen;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.screen.ScreenStateListener;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GridLayoutManagerHelper;
import com.welvelia.android.tv.root.view.widget.SnappyRecyclerView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShortcutsScreen implements ScreenStateListener, ViewProvider {

    private static final Logger logger = LoggerFactory.getLogger(ShortcutsScreen.class);

    private final View rootView;

    private final RecyclerView recyclerView;

    private final View editoLayout;

    private final RecyclerView editoRecycler;

    private final ProgressBar progressBar;

    private final TextView messageView;

    /**
     * Constructeur.
     */
    public ShortcutsScreen(LayoutInflater inflater, ViewGroup rootContainer, int spanNumber) {
        final Context context = inflater.getContext();
        final Resources resources = context.getResources();

        // Inflated without attaching, so the caller adds getView() to its own container.
        rootView = inflater.inflate(R.layout.tvroot_shortcuts_screen, rootContainer, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.tvroot_shortcuts_recycler);
        editoLayout = rootView.findViewById(R.id.tvroot_shortcuts_edito_layout);
        editoRecycler = (RecyclerView) rootView.findViewById(R.id.tvroot_shortcuts_edito_recycler);
        progressBar = (ProgressBar) rootView.findViewById(R.id.tvroot_shortcuts_progress);
        messageView = (TextView) rootView.findViewById(R.id.tvroot_shortcuts_message);

        // Edito
        GridLayoutManager layoutManager = new SnappyRecyclerView.SnappyLinearLayoutManager(context, resources.getInteger(R.integer.tv_news_edito_span_number), GridLayoutManager.HORIZONTAL, false);
        // With a horizontal orientation each span is a row, so the span size lookup decides how
        // many rows an item covers.
        layoutManager.setSpanSizeLookup(new EditoSpanSizeLookup(resources));
        editoRecycler.setLayoutManager(layoutManager);
        GridLayoutManagerHelper.GridItemDecoration editoItemDecoration = new GridLayoutManagerHelper.GridItemDecoration(context, GridLayoutManager.HORIZONTAL);
        // The decoration gets the same span number as the layout manager so its spacing matches
        // the strip's rows.
        editoItemDecoration.setColumns(resources.getInteger(R.integer.tv_news_edito_span_number));
        editoRecycler.addItemDecoration(editoItemDecoration);

        // Grille des raccourcis
        GridLayoutManagerHelper.setupGridWithListener(recyclerView, spanNumber, new GridLayoutManagerHelper.GridItemDecoration(context));
    }

    /**
     * Changement d'adapter pour l'affichage des raccourcis.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    /**
     * Masque la zone éditoriale.
     */
    public void hideEdito() {
        editoLayout.setVisibility(View.GONE);
    }

    /**
     * Libère les adapters.
     */
    public void clearAdapters() {
        recyclerView.setAdapter(null);
        editoRecycler.setAdapter(null);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onSaveState(Bundle outState) {
        // Only the shortcut grid's layout manager state is stored, under a key that onRestoreState
        // must read back unchanged; the strip's position is not kept.
        outState.putParcelable("tns_srk_rec", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onRestoreState(Bundle savedState) {
        // Uses whatever layout manager the shortcut grid holds at restore time, so it must run
        // after the constructor has set up the grid.
        recyclerView.getLayoutManager().onRestoreInstanceState(savedState.getParcelable("tns_srk_rec"));
    }

    /**
     * Spécifique au RecyclerView de l'edito pour le nombre de colonnes.
     */
    public static class EditoSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        public Resources resources;

        public EditoSpanSizeLookup(Resources resources) {
            this.resources = resources;
        }

        @Override
        public int getSpanSize(int position) {
            if (position == 0) {
                return resources.getInteger(R.integer.tv_news_edito_span_first);
            }
            return resources.getInteger(R.integer.tv_news_edito_span_others);
        }
    }
}
