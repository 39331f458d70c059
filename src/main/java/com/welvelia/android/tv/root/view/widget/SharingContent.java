package com.welvelia.android.tv.root.view.widget;

import android.view.View;

/**
 * Something to share that shows itself as a sharing item view (a list of share targets).
 */
public interface SharingContent {

    View getView();
}
