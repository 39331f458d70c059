package com.welvelia.android.list2d.view;

import android.graphics.Point;

/**
 * The Class PointUtils provides utility functions to handle the {@link Point} object which is
 * used as the 2d coordinates of items (x for the column, y for the row).
 * 
 */
public class PointUtils {

    /** Logger. */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PointUtils.class);

    /**
     * Tests the validity of a coordinate represented as a {@link Point}.
     *
     * @param coordinate the coordinate
     * @return true if the coordinate is valid, false otherwise
     */
    public static boolean isValid(final Point coordinate) {
    
        // Points hold the row in y and the column in x.
        return isValid(coordinate.y, coordinate.x);
    }

    /**
     * Tests the validity of a row and a column.
     *
     * @param row the row
     * @param column the column
     * @return true if the coordinate is valid, false otherwise
     */
    public static boolean isValid(final int row, final int column) {
    
        // Only -1 marks an invalid coordinate. Either one being -1 invalidates the point, while
        // (-2, 0) still counts as valid.
        return row != -1 && column != -1;
    }

    /**
     * Gets a new invalid point instance.
     *
     * @return the {@link Point}
     */
    public static Point newInvalidPoint() {
    
        // Both coordinates are -1, so isValid returns false for it.
        return new Point(-1, -1);
    }

    /**
     * Invalidate a point.
     *
     * @param point the {@link Point} to invalidate
     */
    public static void invalidate(final Point point) {
        
        point.x = -1;
        point.y = -1;
    }

    /**
     * Copy a point.
     *
     * @param dest the destination {@link Point}
     * @param src the source {@link Point}
     */
    public static void copyPoint(final Point dest, final Point src) {

        dest.x = src.x;
        dest.y = src.y;
    }

    /**
     * Compares two points.
     *
     * @param lhs the first point
     * @param rhs the second point
     * @return true, if successful
     */
    public static boolean equalPoints(final Point lhs, final Point rhs) {
        
        // Compares coordinates only, so two invalid points are equal.
        return lhs.x == rhs.x && lhs.y == rhs.y;
    }
}
