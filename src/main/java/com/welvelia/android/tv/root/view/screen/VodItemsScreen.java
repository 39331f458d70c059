/*
 * Standalone VOD item grid that inflates its own layout rather than extending AppBarScreen. The
 * constructor sets up a decorated vertical grid and pads its bottom so the last row can scroll
 * clear of the system navigation bar. The caller then supplies an adapter through setAdapter and
 * clears it with destroy.
 */
package com.welvelia.android.tv.root.view.screen;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GridLayoutManagerHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *     Vue "liste d'items VOD"
 * </p>
 */
public class VodItemsScreen implements ViewProvider {
    private static final Logger LOG = LoggerFactory.getLogger(VodItemsScreen.class);


    private View view;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView messageView;
    private Context context;


    public VodItemsScreen(Context context, LayoutInflater layoutInflater, ViewGroup container) {
        this.context = context;
        // The layout is inflated without being attached to container. getView hands it to the
        // caller to add.
        this.view = layoutInflater.inflate(R.layout.tv_vod_items_screen, container, false);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
        this.messageView = (TextView) view.findViewById(R.id.message);
        // The decoration takes the inflater's context, while the column count and padding read
        // resources through the context argument.
        this.recyclerView.setHasFixedSize(true);
        // Setup layout manager
        final GridLayoutManagerHelper.GridItemDecoration dec = new GridLayoutManagerHelper.GridItemDecoration(layoutInflater.getContext(), GridLayoutManager.VERTICAL, 3);
        // Setup layout manager
        GridLayoutManagerHelper.setupGridWithListener(recyclerView,
                                 context.getResources().getInteger(R.integer.tv_vod_generic_column), dec);

        // Adaptation au bas de l'écran (barre de navigation)
        this.recyclerView.setPadding(this.recyclerView.getPaddingLeft(), this.recyclerView.getPaddingTop(),
                                     this.recyclerView.getPaddingRight(),
                                     this.context.getResources().getDimensionPixelSize(R.dimen.vod_bottom_padding) +
                                     SystemBarPadding.getNavigationBarHeight(context));
        // The bottom padding is the vod_bottom_padding dimension plus the navigation bar height;
        // for example, 16 px plus 48 px gives 64 px. With clipping to padding off, rows draw into
        // that padded area while scrolling instead of being cut off at its edge.
        this.recyclerView.setClipToPadding(false);

    }


    public void setAdapter(RecyclerView.Adapter adapter) {
        this.recyclerView.setAdapter(adapter);
    }

    public void destroy() {
        // Detaching the adapter ends the RecyclerView's hold on the caller's adapter. setAdapter
        // can attach another one later.
        this.recyclerView.setAdapter(null);
    }

    @Override
    public View getView() {
        return view;
    }


    /**
     * Active/deactive barre de progression
     */
    public void setProgressVisible(boolean visible) {
        // GONE, not INVISIBLE, so the hidden bar takes no space.
        this.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Affichage d'un message
     * @param message String
     */
    public void setMessage(String message) {
        // Null or empty text clears the message and hides it.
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
