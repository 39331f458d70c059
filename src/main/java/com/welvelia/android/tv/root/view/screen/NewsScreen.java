/*
 * Builds the news screen from one inflated layout holding two lists: a shortcut grid set up
 * through GridLayoutManagerHelper with the caller's span count, and a horizontal edito grid whose
 * first item takes a different span size from the others. Callers then attach adapters, show or
 * hide the edito block and drive the loading and message views. setLoading always clears the
 * message first, so a message has to be set after loading ends. Only the shortcut list's scroll
 * state is saved and restored.
 */
package com.welvelia.android.tv.root.view.screen;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

/**
 * Écran d'affichage des news (avec edito)
 *
 */
public class NewsScreen implements ScreenStateListener, ViewProvider {

    /**
     * Log
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(NewsScreen.class);

    /**
     * Vue racine
     */
    private final View rootView;

    /**
     * Liste des raccourcis
     */
    private final RecyclerView shortcutRecycler;

    /**
     * Layout contenant le edito
     */
    private final View editoContainer;

    /**
     * Liste pour le edito
     */
    private final RecyclerView editoRecycler;

    /**
     * Progress bar
     */
    private final ProgressBar progressBar;

    /**
     * Afficheur de message
     */
    private final TextView messageView;

    /**
     * Constructeur
     *
     * @param inflater
     * @param parent
     */
    public NewsScreen(LayoutInflater inflater, ViewGroup parent, int shortcutSpanNumber) {

        // The context and resources come from the inflater, so the span integers below are
        // resolved for the inflater's configuration.
        Context context = inflater.getContext();
        Resources resources = context.getResources();

        rootView = inflater.inflate(R.layout.tv_news_screen, parent, false);

        // Liste des raccourcis
        shortcutRecycler = (RecyclerView) rootView.findViewById(R.id.tv_news_shortcut_recycler);

        // Layout edito
        editoContainer = rootView.findViewById(R.id.tv_news_edito_layout);
        // Liste edito
        editoRecycler = (RecyclerView) rootView.findViewById(R.id.tv_news_edito_recycler);

        // Progress bar
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        // Layout message
        messageView = (TextView) rootView.findViewById(R.id.message);

        // Setup edito recycler grid
        GridLayoutManager editoLayoutManager = new SnappyRecyclerView.SnappyLinearLayoutManager(context,
                resources.getInteger(R.integer.tv_news_edito_span_number),
                OrientationHelper.HORIZONTAL, false);

        // The lookup reads both span sizes from resources on every call. If the edito span count
        // were 4, the first span 4 and the others 2, item 0 would fill a whole column of this
        // horizontal grid and items 1 and 2 would share the next column.
        NewsSpanSizeLookup sizeLookup = new NewsSpanSizeLookup(resources);

        editoLayoutManager.setSpanSizeLookup(sizeLookup);
        editoRecycler.setLayoutManager(editoLayoutManager);

        // The decoration is given the same column count as the layout manager's span count so that
        // its spacing matches the real grid.
        GridLayoutManagerHelper.GridItemDecoration edItemDecoration = new GridLayoutManagerHelper.GridItemDecoration(context, GridLayoutManager.HORIZONTAL);
        edItemDecoration.setColumns(resources.getInteger(R.integer.tv_news_edito_span_number));
        editoRecycler.addItemDecoration(edItemDecoration);

        // Setup shortcut recycler grid
        GridLayoutManagerHelper.setupGridWithListener(shortcutRecycler, shortcutSpanNumber,
                new GridLayoutManagerHelper.GridItemDecoration(context));
    }

    /**
     * Fixe l'adapter de la liste des raccourcis
     *
     * @param adapter
     */
    public void setShortcutAdapter(RecyclerView.Adapter adapter) {
        shortcutRecycler.setAdapter(adapter);
    }

    /**
     * Fixe l'adapter du edito (masque la liste si null)
     *
     * @param adapter
     */
    public void setEditoAdapter(RecyclerView.Adapter adapter) {

        // The recycler and its container are toggled separately: hideEdito hides the whole block,
        // while a null adapter only hides the list. A null adapter leaves the adapter already set
        // attached.
        if (adapter == null) {
            editoRecycler.setVisibility(View.GONE);
        }
        else {
            editoRecycler.setVisibility(View.VISIBLE);
            editoRecycler.setAdapter(adapter);
        }
    }

    /**
     * Affiche le edito
     */
    public void showEdito() {
        editoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Masque le edito
     */
    public void hideEdito() {
        editoContainer.setVisibility(View.GONE);
    }

    /**
     * Affiche ou non la progress bar
     *
     * @param active
     */
    public void setLoading(boolean active) {

        // On efface le message quoi qu'il arrive
        setMessage(null);

        // Modification de la progress bar
        progressBar.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    /**
     * Définit le message d'affichage
     */
    public void setMessage(String message) {

        // Si mode afficheur de message
        if (TextUtils.isEmpty(message)) {

            // Both null and an empty string clear the text and collapse the view, so an empty
            // message never leaves a blank gap.
            messageView.setText(null);
            messageView.setVisibility(View.GONE);
        }
        else {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Supprime tous les adapters
     */
    public void clearAdapters() {
        // Adapters are detached without changing any visibility, so the edito container and the
        // message keep their current state.
        shortcutRecycler.setAdapter(null);
        editoRecycler.setAdapter(null);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onSaveState(Bundle outState) {
        // Only the shortcut list is saved; the edito list always restarts from its first item. The
        // key must stay the same as the one read in onRestoreState.
        outState.putParcelable("tns_srk_rec", shortcutRecycler.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // The bundle is expected to come from onSaveState. If the key is absent, getParcelable
        // returns null and that null is handed to the layout manager.
        shortcutRecycler.getLayoutManager().onRestoreInstanceState(savedInstanceState.getParcelable("tns_srk_rec"));
    }

    /**
     * Span size lookup
     */
    public static class NewsSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        public Resources resources;

        public NewsSpanSizeLookup(Resources resources) {
            this.resources = resources;
        }

        @Override
        public int getSpanSize(int position) {
            // Position 0 is the first edito item. Every other position gets the same shared size,
            // so the lookup depends only on position and not on the adapter's data.
            return (position == 0) ?
                    resources.getInteger(R.integer.tv_news_edito_span_first) :
                    resources.getInteger(R.integer.tv_news_edito_span_others);
        }
    }
}
