/*
 * Shows OTGContent items in a vertical grid under the app bar inherited from AppBarScreen, with a
 * progress bar and a message line. showContent builds the adapter, addContent then forwards single
 * items to it, and unbind detaches it again. The column count comes from an integer resource.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GridLayoutManagerHelper;
import com.welvelia.android.tv.root.view.content.adapter.OtgContentAdapter2;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtgItemsScreen extends AppBarScreen {
    private static final Logger LOG = LoggerFactory.getLogger(OtgItemsScreen.class);


    private RecyclerView recyclerView;
    private OtgContentAdapter2 contentAdapter;
    private Context context;
    private ProgressBar progressBar;
    private TextView messageView;


    public OtgItemsScreen(LayoutInflater layoutInflater, ViewGroup container, Context context) {
        // The context is cast to Activity, so callers must pass an Activity or construction fails
        // with ClassCastException.
        super(layoutInflater, container, (Activity) context, R.layout.tv_vod_items_screen);
        this.context = context;
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
        this.messageView = (TextView) view.findViewById(R.id.message);
        // A fixed size lets the RecyclerView skip measuring itself again when items change. The
        // spaced grid decoration and the column count are set up right after.
        this.recyclerView.setHasFixedSize(true);
        // Setup layout manager
        final GridLayoutManagerHelper.GridItemDecoration dec = new GridLayoutManagerHelper.GridItemDecoration(context, GridLayoutManager.VERTICAL, 3);
        // Setup layout manager
        GridLayoutManagerHelper.setupGridWithListener(recyclerView, this.context.getResources().getInteger(R.integer.tv_vod_download_column), dec);
    }


    public void showContent(List<OTGContent> items, OtgContentAdapter2.OnContentSelectedListener listener) {
        // Each call replaces the adapter, so items added through addContent before this call are
        // dropped in favour of the new list.
        this.contentAdapter = new OtgContentAdapter2(context, items, listener);
        this.recyclerView.setAdapter(this.contentAdapter);
    }


    public void addContent(OTGContent content) {
        // Before showContent has run there is no adapter, and the item is silently ignored.
        if (this.contentAdapter != null) {
            this.contentAdapter.updateItem(content);
        }
    }

    @Override
    public void unbind() {
        super.unbind();
        // Detaching the adapter after the base class unbinds releases it and its listener from the
        // RecyclerView.
        if (this.recyclerView != null) {
            this.recyclerView.setAdapter(null);
        }
    }


    @Override
    public View getView() {
        return view;
    }


    /**
     * Active/deactive barre de progression
     */
    public void setProgressVisible(boolean visible) {
        // GONE rather than INVISIBLE frees the bar's space in the layout.
        this.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    public void setMessage(String message) {
        // Null or empty text hides the message view entirely instead of showing a blank line.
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
