/*
 * Shows a device's contents as a grid. Callers call showLoading while a ServiceSession is fetched,
 * then showContent to hide the spinner and show or hide the empty message, and showAdapter to put
 * the grid on screen. One item decoration is created up front and reused for every grid setup.
 */
package com.welvelia.android.tv.root.view.screen;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GridLayoutManagerHelper;
import com.welvelia.android.upnp.service.ServiceSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpnpDeviceScreen implements ViewProvider {
    private static final Logger log = LoggerFactory.getLogger(UpnpDeviceScreen.class);
    private final View view;
    private final ProgressBar loadingProgress;
    private final TextView emptyText;

    private final RecyclerView recyclerView;
    protected final GridLayoutManagerHelper.GridItemDecoration itemDecoration;

    public UpnpDeviceScreen(LayoutInflater inflater, ViewGroup root) {
        view = inflater.inflate(R.layout.upnp_device_browsing, root, false);
        loadingProgress = (ProgressBar) view.findViewById(R.id.content_loading_progressbar);

        emptyText = (TextView) view.findViewById(R.id.empty_list);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Created once, with vertical orientation and a final argument of 0, so every showAdapter
        // call can remove and reapply the same instance.
        itemDecoration = new GridLayoutManagerHelper.GridItemDecoration(
                inflater.getContext(),
                GridLayoutManager.VERTICAL,
                0);
        // when recyclerView has fixed size changes in the adapter content do
        // not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);
    }

    public void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Does not change the recycler view's visibility; only showAdapter makes it visible.
     */
    public void showContent(ServiceSession session) {
        loadingProgress.setVisibility(View.GONE);
        updateEmptyState(session);
    }

    /**
     * The empty text is hidden only when the session is non-null and its descriptor has at least
     * one variable or service. For example, 0 variables and 2 services hides it, 0 and 0 shows it,
     * and a null session always shows it.
     */
    private void updateEmptyState(ServiceSession session) {
        if (session != null
                && (session.getDescriptor().getVariables().size() > 0
                || session.getDescriptor().getServices().size() > 0)) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The decoration is removed before the grid helper applies the column count, so repeated
     * calls, such as after a column change, start from a list without it; removing one that isn't
     * attached does nothing.
     */
    public void showAdapter(RecyclerView.Adapter adapter, int columnCount) {

        recyclerView.removeItemDecoration(itemDecoration);
        GridLayoutManagerHelper.setupGridWithListener(recyclerView, columnCount, itemDecoration);

        recyclerView.setAdapter(adapter);

        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the list visible and the empty text unchanged.
     */
    public void clearAdapter() {
        recyclerView.setAdapter(null);
    }


    @Override
    public View getView() {
        return view;
    }
}
