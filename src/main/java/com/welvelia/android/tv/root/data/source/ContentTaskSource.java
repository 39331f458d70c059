/*
 * Declares asynchronous content loading: each of the three loaders returns the AsyncTask doing the
 * work, content lists arrive through ContentListCallback or its onError path, and loadContentAsync
 * reports single contents and completion through ContentTaskCallback.
 */
package com.welvelia.android.tv.root.data.source;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.common.SFRContent;

import java.util.List;

/**
 * Content task data source
 */
public interface ContentTaskSource {

    AsyncTask loadContents(ContentListCallback callback);

    AsyncTask loadContentAsync(SFRContent content, boolean cache, ContentTaskCallback contentTaskCallback);

    AsyncTask loadContentsAlt(ContentListCallback callback);

    interface ContentListCallback {
        void onContents(List<SFRContent> allTasks);
        void onError(Exception e);
    }

    interface ContentTaskCallback {
        void onContent(SFRContent content, boolean curReportedItem);
        void onComplete(boolean reported);
    }
}
