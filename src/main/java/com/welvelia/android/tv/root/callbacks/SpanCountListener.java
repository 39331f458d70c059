/*
 * Declares callbacks for a new span count, a dismissal and a refresh.
 */
package com.welvelia.android.tv.root.callbacks;

public interface SpanCountListener {
    void onSpanCountChanged(int newSpanCount);

    void onDismiss();

    void onRefresh();
}
