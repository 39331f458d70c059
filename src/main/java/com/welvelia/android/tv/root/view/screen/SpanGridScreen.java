package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GridLayoutManagerHelper;
import com.welvelia.android.tv.root.view.content.adapter.PositionFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Affichage d'une liste d'éléments dans une vue "grille"
 */
public class SpanGridScreen extends AppBarScreen {
    private static final Logger LOG = LoggerFactory.getLogger(SpanGridScreen.class);


    /**
     * Liste d'éléments
     */
    private final RecyclerView recyclerView;
    /**
     * Barre de progression
     */
    private final ProgressBar progressBar;
    /**
     * Message à afficher
     */
    private final TextView messageView;


    /**
     * Constructeur
     *
     * @param layoutInflater android.view.LayoutInflater
     * @param container      android.view.ViewGroup
     * @param activity       android.app.Activity
     */
    public SpanGridScreen(LayoutInflater layoutInflater, ViewGroup container, Activity activity) {
        super(layoutInflater, container, activity, R.layout.tv_vod_items_screen);
        this.recyclerView = view.findViewById(R.id.recycler_view);
        this.progressBar = view.findViewById(R.id.progress);
        this.messageView = view.findViewById(R.id.message);
        this.recyclerView.setHasFixedSize(true);
        // Setup layout manager
        GridLayoutManagerHelper.setupGrid(recyclerView,
                activity.getResources().getInteger(R.integer.tv_vod_generic_column));
    }


    /**
     * L'adapter est affecté à la liste des éléments
     *
     * @param adapter android.support.v7.widget.RecyclerView.Adapter d'éléments de la liste
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        this.recyclerView.setAdapter(adapter);
    }


    /**
     * Les positions acceptées par le filtre occupent toute la largeur de la grille
     */
    public void setSpanChecker(final PositionFilter spanChecker) {
        // A null filter leaves the current span lookup in place.
        if (spanChecker != null) {
            // Assumes the constructor set up a GridLayoutManager; any other manager type throws
            // ClassCastException.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // The span count is read on every call, so later column changes are
                        // followed. With 3 columns, an accepted position spans 3 and fills its
                        // row, and every other position spans 1.
                        return spanChecker.accepts(position) ? layoutManager.getSpanCount() : 1;
                    }
                });
            }
        }
    }


    /**
     * Suppression de l'adapter des items
     */
    @Override
    public void unbind() {
        this.recyclerView.setAdapter(null);

        // Re-init layout manager
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // Every position goes back to span 1. A filter set earlier then does not apply to the next
        // adapter, and the layout manager no longer holds a reference to it.
        if (layoutManager != null) {
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });
        }

        super.unbind();
    }


    @Override
    public View getView() {
        return view;
    }


    /**
     * Affichage de la barre de progression
     */
    public void setProgressVisible(boolean visible) {
        this.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Affichage d'un message
     *
     * @param message String
     */
    public void setMessage(String message) {
        // Null or empty text clears and hides the message; any other text shows it.
        if (TextUtils.isEmpty(message)) {
            this.messageView.setText(null);
            this.messageView.setVisibility(View.GONE);
        }
        else {
            this.messageView.setText(message);
            this.messageView.setVisibility(View.VISIBLE);
        }
    }

}
