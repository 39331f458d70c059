/*
 * Grid screen under the app bar for an adapter supplied by the caller, with a progress bar and a
 * message line. The column count is read from an integer resource, and setAdapter and unbind
 * attach and detach the caller's adapter.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GridLayoutManagerHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VodGridScreen extends AppBarScreen {
    private static final Logger LOG = LoggerFactory.getLogger(VodGridScreen.class);


    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView messageView;


    public VodGridScreen(LayoutInflater layoutInflater, ViewGroup container, Context context) {
        // The context must be an Activity, or this cast throws ClassCastException.
        super(layoutInflater, container, (Activity) context, R.layout.tv_vod_items_screen);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
        this.messageView = (TextView) view.findViewById(R.id.message);
        this.recyclerView.setHasFixedSize(true);
        // Setup layout manager
        GridLayoutManagerHelper.setupGrid(recyclerView,
                 context.getResources().getInteger(R.integer.tv_vod_generic_column));
    }


    public void setAdapter(RecyclerView.Adapter adapter) {
        this.recyclerView.setAdapter(adapter);
    }


    @Override
    public void unbind() {
        // The adapter is cleared before super.unbind(), so the list no longer holds the caller's
        // adapter once the base class has torn down.
        this.recyclerView.setAdapter(null);
        super.unbind();
    }

    @Override
    public View getView() {
        return view;
    }


    /**
     * Active/deactive barre de progression
     */
    public void setProgressVisible(boolean visible) {
        // GONE removes the bar from the layout instead of leaving a blank space.
        this.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    public void setMessage(String message) {
        // A null or empty message clears and hides the view. Any other text is shown.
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
