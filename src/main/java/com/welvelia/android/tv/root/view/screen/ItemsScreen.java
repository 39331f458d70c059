package com.welvelia.android.tv.root.view.screen;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.screen.ScreenStateListener;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GridLayoutManagerHelper;

/**
 * Template de présentation d'une liste d'éléments
 */
public class ItemsScreen implements ScreenStateListener, ViewProvider {

    /**
     * Log
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ItemsScreen.class);

    /**
     * Décoration de la grille
     */
    protected final GridLayoutManagerHelper.GridItemDecoration gridHelper;

    /**
     * Layout affichant la liste
     */
    private final View rootView;

    /**
     * Liste
     */
    private final RecyclerView recyclerView;

    /**
     * Progress bar
     */
    private final ProgressBar progressBar;

    /**
     * Afficheur de message
     */
    private final TextView messageView;

    /**
     * Instanciation du template d'affichage (nbre de colonnes par défaut)
     *
     * @param inflater
     * @param parent
     */
    public ItemsScreen(LayoutInflater inflater, ViewGroup parent) {
        // Defaults to two columns.
        this(inflater, parent, 2);
    }

    /**
     * Instanciation du template d'affichage
     *
     * @param inflater
     * @param parent
     * @param defaultColumns
     */
    public ItemsScreen(LayoutInflater inflater, ViewGroup parent, int defaultColumns) {
        // Inflated without attaching to parent; the caller adds the view returned by getView().
        rootView = inflater.inflate(R.layout.tv_items_screen, parent, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        messageView = (TextView) rootView.findViewById(R.id.message);

        SystemBarPadding.applyBottomInset(recyclerView);

        // The list's own size must not depend on its content, because adapter changes no longer
        // trigger a relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        // Kept in a field so setSpanCount reuses the same decoration. The third argument is 0 for
        // a single column and 3 otherwise.
        gridHelper = new GridLayoutManagerHelper.GridItemDecoration(inflater.getContext(), GridLayoutManager.VERTICAL, defaultColumns == 1 ? 0 : 3);
        GridLayoutManagerHelper.setupGridWithListener(recyclerView, defaultColumns, gridHelper);
    }

    /**
     * Clears any message first so it does not stay over the new content.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        setMessage(null);

        recyclerView.setAdapter(adapter);
    }

    /**
     * The decoration keeps the spacing chosen from the constructor's column count.
     */
    public void setSpanCount (int newSpanCount) {
        GridLayoutManagerHelper.setupGridWithListener(recyclerView, newSpanCount, gridHelper);
    }

    public void clearAdapter() {
        recyclerView.setAdapter(null);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onSaveState(Bundle outState) {
        // The key must match onRestoreState. setupGrid in the constructor provides the layout
        // manager.
        outState.putParcelable("tis_srk_rec", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // If the bundle lacks the key, getParcelable returns null.
        recyclerView.getLayoutManager().onRestoreInstanceState(savedInstanceState.getParcelable("tis_srk_rec"));
    }

    /**
     * Affiche ou non la progress bar
     *
     * @param active affichage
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
            // Null and empty strings both hide the message view.
            messageView.setText(null);
            messageView.setVisibility(View.GONE);
        }
        else {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
    }
}
