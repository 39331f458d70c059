/*
 * Ties sharing to a ShareHistory, looked up by context and history file name on every call.
 * getView builds a SharingItemView bound to that history, setShareIntent adds an intent to it and
 * setHistoryEnabled toggles it. ShareItemListener maps a menu item's id to an intent from the same
 * history and starts it.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

public class ShareActionHelper implements SharingContent {

    private final Context context;
    private int visibleCount = 4;
    private final ShareItemListener listener;
    private String historyFile = "share_history.xml";

    public ShareActionHelper(Context context) {
        this.context = context;
        listener = new ShareItemListener();
    }

    @Override
    public View getView() {
        ShareHistory shareHistory = ShareHistory.getInstance(context, historyFile);
        SharingItemView shareView = new SharingItemView(context);
        shareView.setActivityChooserModel(shareHistory);

        return shareView;
    }

    public void setShareIntent(Intent intent) {
        ShareHistory shareHistory = ShareHistory.getInstance(context, historyFile);

        shareHistory.addIntent(intent);
    }

    public void setHistoryEnabled(boolean enabled) {
        ShareHistory info = ShareHistory.getInstance(context, historyFile);
        info.setEnabled(enabled);
    }

    private class ShareItemListener implements MenuItem.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            ShareHistory shareHistory = ShareHistory.getInstance(context, historyFile);
            Intent intent = shareHistory.getIntent(item.getItemId());
            if (intent != null) {
                // FLAG_ACTIVITY_NEW_DOCUMENT opens the share target as its own document. A null
                // intent for an unknown id is skipped, and the click is reported as handled either
                // way.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                context.startActivity(intent);
            }
            return true;
        }
    }
}
