/*
 * Settings screen for the background: a switch that toggles a dynamic mode, and a grid of choices
 * whose adapter the caller supplies. Switch changes reach the BackgroundDynamicListener only when
 * one is set. Because the switch callback is attached in the constructor, a setDynamicChecked call
 * that changes the state also reaches the listener. The grid's layout manager state is saved to
 * and read back from a Bundle under a fixed key. release detaches the switch callback, the adapter
 * and the listener.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.theme.widget.SFRSwitch;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GridLayoutManagerHelper;

public class BackgroundSettingsScreen extends BaseScreen {

    /**
     * Logger
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(BackgroundSettingsScreen.class);

    private BackgroundDynamicListener listener = null;
    private final RecyclerView recyclerView;
    private final SFRSwitch dynamicSwitch = (SFRSwitch) view.findViewById(R.id.tv_settings_background_dynamic);

    public BackgroundSettingsScreen(final Activity activity, final LayoutInflater inflater, final ViewGroup parent, final BaseToolbarManager toolbarManager) {
        super(activity, inflater, parent, R.layout.tv_settings_background_screen, toolbarManager);

        dynamicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if(listener != null) {
                    listener.onDynamicChanged(isChecked);
                }
            }
        });
        recyclerView = (RecyclerView)view.findViewById(R.id.tv_settings_background_recycler);

        final GridLayoutManagerHelper.GridItemDecoration decoration = new GridLayoutManagerHelper.GridItemDecoration(activity);
        // The column count comes from an integer resource, so it can differ per device
        // configuration. It is passed, together with the decoration, to the grid helper.
        final int column = activity.getResources().getInteger(R.integer.tv_settings_background_column);
        GridLayoutManagerHelper.setupGridWithListener(recyclerView, column, decoration);
    }

    public void setListener(BackgroundDynamicListener listener) {
        this.listener = listener;
    }

    public void setDynamicChecked(boolean checked) {
        dynamicSwitch.setChecked(checked);
    }
    
    public void setAdapter(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void release() {
        super.release();
        dynamicSwitch.setOnCheckedChangeListener(null);
        recyclerView.setAdapter(null);
        listener = null;
    }

    public interface BackgroundDynamicListener {
        void onDynamicChanged(boolean checked);
    }


    @Override
    public void onSaveState(final Bundle out) {
        // Saves the layout manager's own instance state under the same key that onRestoreState
        // reads.
        out.putParcelable("tsbs_srk_rec", recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onRestoreState(final Bundle savedInstanceState) {
        // Relies on a layout manager being set on the RecyclerView, as onSaveState does, and on a
        // Bundle that went through onSaveState.
        recyclerView.getLayoutManager().onRestoreInstanceState(savedInstanceState.getParcelable("tsbs_srk_rec"));
    }
}
