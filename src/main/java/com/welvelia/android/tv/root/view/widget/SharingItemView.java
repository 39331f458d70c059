/*
 * Shows a ShareHistory's targets as a horizontal row of labelled items, and clicking one asks the
 * history for the intent at that position and starts it. The setters only store their arguments,
 * so start must run after them and again whenever the history's targets change.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The share targets of a share history as a row of items; choosing one sends the shared intent to
 * it and tells the listener.
 */
public class SharingItemView extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected();
    }

    private ShareHistory model;
    private OnItemSelectedListener listener;

    public SharingItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setActivityChooserModel(ShareHistory model) {
        this.model = model;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Lists the model's current targets. */
    public void start() {
        removeAllViews();
        if (model == null) {
            return;
        }
        for (int i = 0; i < model.getTargetCount(); i++) {
            // The position is captured, not the ResolveInfo. At click time getIntent looks it up,
            // records the choice, and returns null if the position is out of range, in which case
            // nothing starts.
            final int index = i;
            ResolveInfo target = model.getTarget(i);
            TextView item = new TextView(getContext());
            item.setGravity(Gravity.CENTER);
            item.setPadding(16, 16, 16, 16);
            item.setText(target.loadLabel(getContext().getPackageManager()));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = model.getIntent(index);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        getContext().startActivity(intent);
                    }
                    // The listener is called whether or not an activity was started.
                    if (listener != null) {
                        listener.onItemSelected();
                    }
                }
            });
            addView(item);
        }
    }
}
