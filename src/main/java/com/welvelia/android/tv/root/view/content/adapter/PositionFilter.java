package com.welvelia.android.tv.root.view.content.adapter;

/**
 * <p> Filter on adapter positions</p>
 *
 */
public interface PositionFilter {
    /**
     * <p> Returns whether or not the specified position is accepted.</p>
     *
     * @param position position
     * @return {@code true} if this position should be accepted, {@code false} otherwise
     */
    boolean accepts(int position);
}
