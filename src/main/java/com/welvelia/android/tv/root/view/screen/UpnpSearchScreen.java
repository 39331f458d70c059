/*
 * Shows a list of discovered devices under a header whose title doubles as the refresh link.
 * showSearching and showIdle switch the header between two states: disabled with a spinner while
 * searching, and an enabled refresh link when idle. showIdle also decides from the adapter's
 * contents whether the empty message appears. The adapter must be set with setDeviceAdapter before
 * showIdle runs, and clearListeners removes it together with both click listeners.
 */
package com.welvelia.android.tv.root.view.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.UpnpDeviceAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpnpSearchScreen implements ViewProvider {
    private static final Logger log = LoggerFactory.getLogger(UpnpSearchScreen.class);

    private final View view;
    // Header view
    private final TextView title;
    private final ProgressBar progressBar;

    // List of device
    private final ListView deviceList;
    private final View emptyView;

    public UpnpSearchScreen(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        view = layoutInflater.inflate(R.layout.upnp_search,
                viewGroup, false);
        title = (TextView) view.findViewById(R.id.action_title);
        title.setText(R.string.upnp_search_refresh);
        progressBar = (ProgressBar) view.findViewById(R.id.action_progress);
        emptyView = view.findViewById(R.id.upnp_device_list_empty);
        // The empty view starts hidden, so it does not appear before the first search ends.
        emptyView.setVisibility(View.GONE);
        deviceList = (ListView) view.findViewById(R.id.upnp_device_list);
    }


    public void showSearching() {
        title.setText(R.string.upnp_search_searching);
        // Disabled so the refresh listener cannot start a second search while one is running.
        title.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

    }

    public void showIdle() {
        title.setText(R.string.upnp_search_refresh);
        title.setEnabled(true);
        // INVISIBLE rather than GONE keeps the spinner's space, so the title does not shift
        // between states.
        progressBar.setVisibility(View.INVISIBLE);
        updateEmptyState();
    }

    /**
     * Calls getAdapter().isEmpty() directly, so an adapter must be set; after clearListeners it is
     * null and this throws a NullPointerException.
     */
    private void updateEmptyState() {
        if (deviceList.getAdapter().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Set the listener to be fired when click on the refresh link.
     * @param listener The listener to use
     */
    public void setRefreshListener(View.OnClickListener listener) {
        title.setOnClickListener(listener);
    }

    public void setDeviceClickListener(AdapterView.OnItemClickListener listener) {
        deviceList.setOnItemClickListener(listener);
    }

    public void setDeviceAdapter(UpnpDeviceAdapter adapter) {
        deviceList.setAdapter(adapter);
    }

    /**
     * Also drops the adapter, so showIdle must not run again until setDeviceAdapter is called.
     */
    public void clearListeners() {
        title.setOnClickListener(null);
        deviceList.setOnItemClickListener(null);
        deviceList.setAdapter(null);
    }

    @Override
    public View getView() {
        return view;
    }
}
